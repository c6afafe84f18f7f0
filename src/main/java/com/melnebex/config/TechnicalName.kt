/*
 * Maps the build's technical name to one of a fixed set of app variants, and tells which optional
 * DriveKit modules each variant synchronizes. getCurrent reads BuildConfig.TECHNICAL_NAME and
 * throws for any string it does not know. hasModule rebuilds the variant's module set on every
 * call and checks whether it contains the module. Every variant's set ends up holding
 * WORKING_HOURS, which is added after the per-variant choice.
 */
package com.melnebex.config

import com.melnebex.BuildConfig

enum class TechnicalName{
    MELNEBEX,
    LOST_AND_FOUND,
    ALTIMA,
    CONDUIRE,
    AGDRIVE,
    LEA_BY_MELNEBEX,
    ID_CONNECT,
    YEET_VTC,
    DRIVMEUP,
    DRIVE_BY_MUA,
    APRIL_COPILOT;

    /**
     * Builds a new set on each call; because it is a set, a module listed twice appears only once.
     * For example, CONDUIRE yields CHALLENGE, BADGE and WORKING_HOURS, while LOST_AND_FOUND yields
     * only WORKING_HOURS.
     */
    private fun getSyncModules(): Set<DKModule> {
        return mutableSetOf<DKModule>().apply {
            when (this@TechnicalName) {
                MELNEBEX, DRIVMEUP -> addAll(
                    setOf(
                        DKModule.BADGE,
                        DKModule.CHALLENGE,
                        DKModule.COACHING
                    )
                )
                CONDUIRE -> addAll(
                    setOf(
                        DKModule.CHALLENGE,
                        DKModule.BADGE
                    )
                )
                YEET_VTC,
                DRIVE_BY_MUA,
                LEA_BY_MELNEBEX,
                AGDRIVE -> addAll(
                    setOf(
                        DKModule.CHALLENGE,
                        DKModule.COACHING
                    )
                )
                ID_CONNECT -> add(
                    DKModule.COACHING
                )

                LOST_AND_FOUND, ALTIMA -> {
                    /*no specifics*/
                }
                APRIL_COPILOT -> addAll(
                    setOf(
                        DKModule.CHALLENGE,
                        DKModule.COACHING,
                        DKModule.BADGE)
                )
                else -> throw IllegalArgumentException("getSyncModules() items not found for : melnebex")
            }
        }.apply {
            // Runs after the when for every variant, including the ones that have no specific
            // modules.
            this.add(DKModule.WORKING_HOURS)
        }
    }

    fun hasModule(module: DKModule): Boolean {
        return getSyncModules().contains(module)
    }

    companion object {

        /**
         * Matching is exact and case-sensitive: "ID-Connect" maps to ID_CONNECT, but "id-connect"
         * throws IllegalArgumentException.
         */
        @JvmStatic
        fun getCurrent(): TechnicalName {
            // The subject is fixed at build time, so this build always returns MELNEBEX.
            return when (BuildConfig.TECHNICAL_NAME){
                "lostnfound" -> LOST_AND_FOUND
                "melnebex" -> MELNEBEX
                "altima" -> ALTIMA
                "conduire" -> CONDUIRE
                "alertgasoil" -> AGDRIVE
                "leabydrivequant" -> LEA_BY_MELNEBEX
                "ID-Connect" -> ID_CONNECT
                "yeet-vtc-app" -> YEET_VTC
                "drivmeup-app" -> DRIVMEUP
                "drivebymua-app-prod" -> DRIVE_BY_MUA
                "april-part" -> APRIL_COPILOT

                else -> throw IllegalArgumentException("Flavor Technical name not found for :melnebex")
            }
        }
    }
}
