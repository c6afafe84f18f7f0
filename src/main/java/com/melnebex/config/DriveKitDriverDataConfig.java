/*
 * Configures the driver-data module and its UI from build settings. The primary trip metric
 * follows the build theme. The map screen and trip info are customized only for one technical
 * name. Vehicle filtering, alternative trips and trip deletion are always turned on.
 */
package com.melnebex.config;

import android.content.Context;

import com.melnebex.BuildConfig;
import com.melnebex.drivekit.common.ui.component.triplist.TripData;
import com.melnebex.drivekit.driverdata.DriveKitDriverData;
import com.melnebex.drivekit.driverdata.model.CustomHeader;
import com.melnebex.drivekit.driverdata.model.CustomMapScreen;
import com.melnebex.drivekit.driverdata.model.CustomTripInfo;
import com.melnebex.drivekit.ui.DriverDataUI;

import java.util.Arrays;

public class DriveKitDriverDataConfig {

    private static DriveKitDriverDataConfig driveKitDriverDataConfig;

    public static DriveKitDriverDataConfig getInstance() {
        if (driveKitDriverDataConfig == null) {
            driveKitDriverDataConfig = new DriveKitDriverDataConfig();
        }
        return driveKitDriverDataConfig;
    }

    public void configure(Context context) {
        DriveKitDriverData.INSTANCE.initialize();
        // Defaults to SAFETY: a THEME of EFFICIENCY gives ECO_DRIVING, DISTRACTION gives
        // DISTRACTION, and any other theme keeps SAFETY.
        TripData primaryTripData = TripData.SAFETY;
        switch (BuildConfig.THEME) {
            case EFFICIENCY:
                primaryTripData = TripData.ECO_DRIVING;
                break;
            case DISTRACTION:
                primaryTripData = TripData.DISTRACTION;
                break;
            default:
                break;
        }
        DriverDataUI.INSTANCE.initialize(primaryTripData, Arrays.asList(BuildConfig.MAP_THEME));
        DriverDataUI.INSTANCE.customizeHeader(new CustomHeader());
        // Only the ALTIMA build gets the custom map screen and trip info; other builds keep the
        // module's defaults.
        if (TechnicalName.getCurrent() == TechnicalName.ALTIMA) {
            DriverDataUI.INSTANCE.setCustomMapScreen(new CustomMapScreen());
            DriverDataUI.INSTANCE.setCustomTripInfo(new CustomTripInfo(context));
        }
        DriverDataUI.INSTANCE.enableVehicleFilter(true);
        DriverDataUI.INSTANCE.enableAlternativeTrips(true);
        DriverDataUI.INSTANCE.enableDeleteTrip(true);
    }
}
