/*
 * Marker interface Field, with three implementations that have no state.
 */
package com.melnebex.drivekit.vehicle.field

interface Field

class DeclaredYearField : Field

class DeclaredConsumptionField : Field

class PtacTrailerTruckField : Field
