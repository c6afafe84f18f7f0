/*
 * Configures the vehicle UI module from build settings. Allowed vehicle types, category config,
 * brands, detection modes and the vehicle limit come from BuildConfig, and adding vehicles,
 * removing beacons and the odometer are enabled. configure then offers every vehicle action,
 * installs the content of the beacon help email and adds one custom field to each of three detail
 * groups. The email callbacks read user names, the contract number and the technical name when
 * they are called, not when they are installed.
 */
package com.melnebex.config;

import android.app.Application;
import android.text.TextUtils;

import com.melnebex.BuildConfig;
import com.melnebex.R;
import com.melnebex.drivekit.common.ui.listener.ContentMail;
import com.melnebex.drivekit.driverdata.utils.names.UserInfoManager;
import com.melnebex.drivekit.vehicle.field.DeclaredConsumptionField;
import com.melnebex.drivekit.vehicle.field.DeclaredYearField;
import com.melnebex.drivekit.vehicle.field.PtacTrailerTruckField;
import com.melnebex.drivekit.vehicle.ui.DriveKitVehicleUI;
import com.melnebex.drivekit.vehicle.ui.vehicledetail.viewmodel.GroupField;
import com.melnebex.drivekit.vehicle.ui.vehicles.viewmodel.VehicleAction;
import com.melnebex.utils.AppPreferencesUtils;
import com.melnebex.utils.ContactMailUtils;
import com.melnebex.utils.MailFormatterUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DriveKitVehicleConfig {

    private static DriveKitVehicleConfig driveKitVehicleConfig;

    public static DriveKitVehicleConfig getInstance() {
        if (driveKitVehicleConfig == null) {
            driveKitVehicleConfig = new DriveKitVehicleConfig();
        }
        return driveKitVehicleConfig;
    }

    public void configure(final Application application) {
        DriveKitVehicleUI.INSTANCE.initialize();
        DriveKitVehicleUI.INSTANCE.configureVehiclesTypes(Arrays.asList(BuildConfig.VEHICLE_TYPES));
        DriveKitVehicleUI.INSTANCE.configureCategoryConfigType(BuildConfig.CATEGORY_CONFIG_TYPE);
        DriveKitVehicleUI.INSTANCE.configureBrands(Arrays.asList(BuildConfig.BRANDS));
        DriveKitVehicleUI.INSTANCE.showBrandsWithIcons(true);
        DriveKitVehicleUI.INSTANCE.configureDetectionModes(Arrays.asList(BuildConfig.VEHICLE_DETECTION_MODES));
        DriveKitVehicleUI.INSTANCE.enableAddVehicle(true);
        // Upper bound on the number of vehicles, taken from the build.
        DriveKitVehicleUI.INSTANCE.configureMaxVehicles(BuildConfig.MAX_VEHICLE_NUMBER);
        DriveKitVehicleUI.INSTANCE.enableRemoveBeacon(true);
        DriveKitVehicleUI.INSTANCE.enableOdometer(true);
        configureVehicleActions();
        configureBeaconDetailEmail(application);
        configureExtraVehicleField();
    }

    private void configureVehicleActions() {
        List<VehicleAction> supportedActions = new ArrayList<>();
        // Every VehicleAction value is offered, so a value added to the enum becomes available
        // here with no change to this method.
        supportedActions.addAll(Arrays.asList(VehicleAction.values()));
        DriveKitVehicleUI.INSTANCE.configureVehicleActions(supportedActions);
    }

    private void configureBeaconDetailEmail(final Application application) {
        DriveKitVehicleUI.INSTANCE.configureBeaconDetailEmail(new ContentMail() {

            @Override
            public boolean overrideMailBodyContent() {
                // Checked on each call; only the CONDUIRE build replaces the body with the one
                // built by MailFormatterUtils.
                return TechnicalName.getCurrent() == TechnicalName.CONDUIRE;
            }

            @Override
            public List<String> getRecipients() {
                // A single recipient, the help address from ContactMailUtils; a single blind-copy
                // address comes from resources.
                return Collections.singletonList(ContactMailUtils.getHelpMail(application));
            }

            @Override
            public List<String> getBccRecipients() {
                return Collections.singletonList(application.getString(R.string.bcc_email));
            }

            @Override
            public String getSubject() {
                // The subject is the tutorial title, a space, then the app name.
                return application.getString(R.string.tuto_beacon_title) +
                        " " + application.getString(R.string.app_name);
            }

            @Override
            public String getMailBody() {
                if (overrideMailBodyContent()) {
                    return MailFormatterUtils.buildSofaMaifBody(application);
                } else {
                    // Default body: a line "<name label> : <first name> <last name>", followed by
                    // a contract-number line in the same "label : value" form.
                    StringBuilder sb = new StringBuilder();
                    sb.append(application.getString(R.string.name));
                    sb.append(" : ");
                    sb.append(UserInfoManager.getFirstname());
                    sb.append(" ");
                    sb.append(UserInfoManager.getLastname());
                    sb.append("\n");
                    String contractNumber = AppPreferencesUtils.getInstance(application).getContractNumberPref();
                    // TextUtils.isEmpty treats null and "" alike, so neither one adds the contract
                    // line.
                    if (!TextUtils.isEmpty(contractNumber)) {
                        sb.append(application.getString(R.string.contract_number));
                        sb.append(" : ");
                        sb.append(contractNumber);
                        sb.append("\n");
                    }
                    return sb.toString();
                }
            }
        });
    }

    private void configureExtraVehicleField() {
        // Each group gets one extra field: declared year under general, declared consumption under
        // engine, and the trailer-truck field under characteristics.
        DriveKitVehicleUI.INSTANCE.addCustomFieldsToGroup(GroupField.GENERAL, Collections.singletonList(new DeclaredYearField()));
        DriveKitVehicleUI.INSTANCE.addCustomFieldsToGroup(GroupField.ENGINE, Collections.singletonList(new DeclaredConsumptionField()));
        DriveKitVehicleUI.INSTANCE.addCustomFieldsToGroup(GroupField.CHARACTERISTICS, Collections.singletonList(new PtacTrailerTruckField()));
    }
}
