/*
 * Wraps the DCA audio client behind a single shared instance. initialize loads the native
 * libraries, reads the raw license resource and creates the client through a callback, storing it
 * in a field that every other method reads. When the processing controller reports no HPX on the
 * device and no accessory is selected yet, it selects a default accessory and enables processing.
 * The default comes from the user's accessories, filtered by the current audio route. Most getters
 * and setters go through the user session's DCAUser, so they need a client from a successful
 * initialize; getUserController returns null before that. Enable and query results pass through
 * processingCallback, which caches the last confirmed state in hpxEnabled.
 */
package com.peldavo.nplayer;

import android.content.Context;
import android.os.Build;

import com.dts.dca.DCAAudioAccessory;
import com.dts.dca.DCAClient;
import com.dts.dca.DCAUser;
import com.dts.dca.enums.DCAAudioAccessoryCategory;
import com.dts.dca.enums.DCAAudioAccessoryFilterType;
import com.dts.dca.enums.DCAAudioRouteType;
import com.dts.dca.enums.DCAResult;
import com.dts.dca.enums.DCAStereoPreferencePreset;
import com.dts.dca.interfaces.IDCAAudioDeviceInfo;
import com.dts.dca.interfaces.IDCAAudioProcessingCallback;
import com.dts.dca.interfaces.IDCAAudioProcessingController;
import com.dts.dca.interfaces.IDCAClient;
import com.dts.dca.interfaces.IDCAClientInitializer;
import com.dts.dca.interfaces.IDCACustomGraphicEqualizer;
import com.dts.dca.interfaces.IDCAPresetGraphicEqualizer;
import com.dts.dca.interfaces.IDCAUserController;
import com.dts.pb.dcc.Audioroute;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DtsHeadphoneXManager {
    /**
     * Created lazily by getInstance under the class lock; the client and context it holds are
     * shared by every caller.
     */
    private static DtsHeadphoneXManager instance = null;

    private IDCAClient client;
    private Context context = null;
    /**
     * Last enabled state the processing controller confirmed. Only processingCallback writes it,
     * and only on DCA_OK, so a failed call leaves the previous value.
     */
    private boolean hpxEnabled;
    /**
     * Shared sink for enable results: initialize passes it straight to setEnabled, while
     * queryEnabled and setEnabled2 forward to it after the caller's own listener.
     */
    private IDCAAudioProcessingCallback processingCallback = new IDCAAudioProcessingCallback() {

        @Override
        public void onResult(boolean enabled, DCAResult result) {
            if(result == DCAResult.DCA_OK) {
                hpxEnabled = enabled;
                String log = "mDCAClient.getAudioProcessingController().setEnabled(" + enabled + ", " + result + ")";
            }
        }
    };

    private DtsHeadphoneXManager() {

    }

    /**
     * The null check and creation sit inside the synchronized block, so two threads calling at
     * once still get one instance.
     */
    public static DtsHeadphoneXManager getInstance()
    {
        synchronized (DtsHeadphoneXManager.class) {
            if(instance == null)
                instance = new DtsHeadphoneXManager();
        }
        return instance;
    }

    /**
     * Prefers the first compatible accessory whose category is generic and whose type is in-ear
     * headphone. Otherwise it falls back to the first entry of the name-sorted compatible list, or
     * null when that list is empty. For example, with models sorted as Alpha (not generic) then
     * Beta (generic in-ear), Beta is returned; with only Alpha, Alpha is returned.
     */
    private DCAAudioAccessory findDefaultAccessory() {
        // Find Generic InEar Headphone
        List<DCAAudioAccessory> accessories = getCompatibleAccessories();
        DCAAudioAccessory defaultAccessory = null;
        if (!accessories.isEmpty()) {
            defaultAccessory = accessories.get(0);
        }
        for (DCAAudioAccessory accessory : accessories) {
            if (accessory.getCategory() != null && accessory.getCategory() == DCAAudioAccessoryCategory.CATEGORY_GENERIC
                    && accessory.getType() == DCAAudioAccessoryFilterType.TYPE_IN_EAR_HEADPHONE) {
                defaultAccessory = accessory;
                break;
            }
        }
        return defaultAccessory;
    }

    public DCAAudioRouteType getAudioRouteType2() {
        return client.getCurrentRouteInfo(context).getAudioRouteType();
    }

    public IDCAAudioProcessingController getAudioProcessingController () {
        if(client != null) {
            return client.getAudioProcessingController();
        }
        return null;
    }

    public IDCAUserController getUserController() {
        if(client != null) {
            return client.getUserController();
        }

        return null;
    }

    /**
     * Returns without calling the listener when no client exists. Otherwise the controller's
     * answer goes first to the caller's listener and then to processingCallback, which stores it
     * in hpxEnabled when the result is DCA_OK.
     */
    public void queryEnabled(final IDCAAudioProcessingCallback listener) {
        if(client == null)
            return;
        IDCAAudioDeviceInfo audioDeviceInfo=client.getCurrentRouteInfo(context);
        if (audioDeviceInfo != null){
            String log = "getEnable"+" audioDeviceInfo : "+audioDeviceInfo.getAudioRouteType();
        }
        client.getAudioProcessingController().getEnabled(new IDCAAudioProcessingCallback() {

            @Override
            public void onResult(boolean enabled, DCAResult result) {
                if(listener != null)
                    listener.onResult(enabled, result);

                if(processingCallback != null) {
                    processingCallback.onResult(enabled, result);
                }
            }
        });
    }

    /**
     * Returns the equalizer of the currently selected accessory, or null when none is selected.
     * Needs an initialized client, since getUserController returns null without one.
     */
    public IDCACustomGraphicEqualizer getCustomGraphicEqualizer() {
        DCAUser user = (DCAUser)getUserController().getUserSession().getUser();
        DCAAudioAccessory dcaAudioAccessory = user.getSelectedDCAAudioAccessory();
        if(dcaAudioAccessory == null)
            return null;
        return dcaAudioAccessory.editGraphicEqualizer();
    }

    /**
     * Copies the selected accessory's presets, dropping any whose name equals Custom ignoring
     * case. Returns null when no accessory is selected, and an empty list when every preset is
     * named Custom.
     */
    public List<IDCAPresetGraphicEqualizer> getFilteredPresets() {
        DCAUser user = (DCAUser)getUserController().getUserSession().getUser();
        DCAAudioAccessory dcaAudioAccessory = user.getSelectedDCAAudioAccessory();
        if(dcaAudioAccessory == null)
            return null;
        List<IDCAPresetGraphicEqualizer> presetList = dcaAudioAccessory.getGraphicEqualizerPresets();
        List<IDCAPresetGraphicEqualizer> filteredList = new ArrayList<>();
        for(IDCAPresetGraphicEqualizer preset : presetList) {
            if(!preset.getName().equalsIgnoreCase("Custom"))
                filteredList.add(preset);
        }
        return filteredList;
    }

    /**
     * Keeps only the user's accessories that support the current route and sorts them by model
     * name ignoring case; this sorted order is the fallback order findDefaultAccessory relies on.
     */
    public List<DCAAudioAccessory> getCompatibleAccessories() {
        DCAUser user = (DCAUser)getUserController().getUserSession().getUser();
        List<DCAAudioAccessory> accessories = new ArrayList<>();
        List<DCAAudioAccessory> dcaAudioAccessories = user.getDCAAudioAccessories();
        Audioroute.AudioRoute audioRoute;
        // The client's route type is turned into the Audioroute value that isRouteSupported takes;
        // any route type other than the three listed maps to the default value.
        switch(client.getCurrentRouteInfo(context).getAudioRouteType()) {
            case TYPE_INTERNAL_SPEAKER:
                audioRoute = Audioroute.AudioRoute.valueOf(1);
                break;
            case TYPE_HEADPHONE_JACK:
                audioRoute = Audioroute.AudioRoute.valueOf(2);
                break;
            case TYPE_BLUETOOTH:
                audioRoute = Audioroute.AudioRoute.valueOf(3);
                break;
            default:
                audioRoute = Audioroute.AudioRoute.valueOf(10);
                break;
        }
        for(DCAAudioAccessory accessory : dcaAudioAccessories) {
            if (accessory.isRouteSupported(audioRoute)) {
                accessories.add(accessory);
            }
        }
        Collections.sort(accessories, new Comparator<DCAAudioAccessory>() {
            @Override
            public int compare(DCAAudioAccessory accessory1, DCAAudioAccessory accessory2) {
                return accessory1.getModelName().compareToIgnoreCase(accessory2.getModelName());
            }
        });
        return accessories;
    }

    public DCAAudioAccessory getSelectedAccessory() {
        DCAUser user = (DCAUser)getUserController().getUserSession().getUser();
        return user.getSelectedDCAAudioAccessory();
    }

    public DCAStereoPreferencePreset getStereoPreference2() {
        DCAUser user = (DCAUser)getUserController().getUserSession().getUser();
        return user.getStereoPreference();
    }

    /**
     * Only the armeabi-v7a ABI proceeds. Any other ABI, or any failing native library load,
     * reports DCA_ERR with a null client and returns before the context is stored.
     */
    public void initialize(Context con, final IDCAClientInitializer initializer) {
        String log = "Build.CPU_ABI : "+Build.CPU_ABI;
        if(!Build.CPU_ABI.equals("armeabi-v7a")) {
            if(initializer != null) {
                initializer.onResult(null, DCAResult.DCA_ERR);
            }
            return;
        } else {
            try {
                // If any load throws UnsatisfiedLinkError, the later libraries are not attempted
                // and the initializer gets DCA_ERR.
                System.loadLibrary("gnustl_shared");
                System.loadLibrary("protobuf");
                System.loadLibrary("sqlcipher_android");
                System.loadLibrary("dtscs");
                System.loadLibrary("sdk_dcc_core_NDK");
                System.loadLibrary("dts_dca");
            } catch(UnsatisfiedLinkError ex) {
                if(initializer != null) {
                    initializer.onResult(null, DCAResult.DCA_ERR);
                }
                return;
            }
        }

        context = con;

        // An existing client is reused and reported as DCA_OK without reading the license again.
        // isInitialized is false when HPX is on the device, so on such devices every call creates
        // a new client.
        if(isInitialized()) {
            if(initializer != null) {
                initializer.onResult(client, DCAResult.DCA_OK);
            }
            return;
        }

        // If available or read throws IOException, licenseFile stays null and is still passed to
        // initializeClient.
        byte[] licenseFile = null;
        try {
            InputStream inputStream = con.getResources().openRawResource(R.raw.dts_eagle_v2);

            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer, 0, size);
            licenseFile = buffer;
        } catch(IOException ex){
            ex.printStackTrace();
        }

        final String apiKey = "YOUR_DTS_API_KEY";
        DCAClient.initializeClient(apiKey, licenseFile, con, new IDCAClientInitializer() {
            @Override
            public void onResult(IDCAClient idcaClient, DCAResult dcaResult) {
                if(dcaResult == DCAResult.DCA_OK) {
                    String log = "DCAClient.initializeClient: " + idcaClient + ", resultCode=" + dcaResult;

                    // stash the client for future use
                    if (idcaClient != null) {
                        client = idcaClient;

                        IDCAAudioProcessingController processingController = client.getAudioProcessingController();
                        // Default setup runs only when HPX is not on the device and the user has
                        // no selected accessory, so an earlier choice is kept. It selects
                        // findDefaultAccessory's pick, sets the wide stereo preset and enables
                        // processing, and the enable result lands in hpxEnabled.
                        if(!processingController.isHPXOnDevice()) {
                            DCAUser user = (DCAUser) client.getUserController().getUserSession().getUser();
                            if(user.getSelectedDCAAudioAccessory() == null) {
                                DCAAudioAccessory accessory = findDefaultAccessory();
                                if(accessory != null) {
                                    user.setSelectedDCAAudioAccessory(accessory);
                                    user.setStereoPreference(DCAStereoPreferencePreset.PRESET_WIDE);

                                    client.getAudioProcessingController().setEnabled(true, processingCallback);
                                }
                            }
                        }
                    }
                }
                String log = "initializeDTSHeadphoneX resultCode : " + dcaResult;
                // The caller's initializer hears every outcome, success or failure, after the
                // default setup above has been started.
                if (initializer != null)
                    initializer.onResult(idcaClient, dcaResult);
            }
        });
    }

    public boolean isHpxOnDevice() {
        return getAudioProcessingController().isHPXOnDevice();
    }

    /**
     * True only when a client exists and the controller reports no HPX on the device.
     */
    public boolean isInitialized() {
        if(client != null && isHpxOnDevice()) {
            return false;
        }
        if(client == null) {
            return false;
        }
        return true;
    }

    /**
     * Does nothing without a client. Otherwise, on devices without HPX on the device, it selects
     * the default accessory when none is selected yet. Unlike initialize, it leaves the stereo
     * preference and the enabled state unchanged.
     */
    public void setDefaultSetting() {
		Logger.logError("DTSHeadphoneXManager", "setDefaultSetting START");
        if(client != null)
        {
            if(!client.getAudioProcessingController().isHPXOnDevice())
            {
                if(client != null) {
                    DCAAudioAccessory accessory = findDefaultAccessory();
                    if(accessory != null) {
                        DCAUser user = (DCAUser) client.getUserController().getUserSession().getUser();
                        if(user.getSelectedDCAAudioAccessory() == null) {
                            user.setSelectedDCAAudioAccessory(accessory);
                        }
                    }
                }
            }
        }
		Logger.logError("DTSHeadphoneXManager", "setDefaultSetting END");
    }

    /**
     * Does nothing, and never calls the listener, when no client exists. Otherwise the result
     * reaches the listener first and then processingCallback.
     */
    public void setEnabled2(boolean enabled, final IDCAAudioProcessingCallback listener) {
        if(client != null)
            client.getAudioProcessingController().setEnabled(enabled, new IDCAAudioProcessingCallback() {

                @Override
                public void onResult(boolean enabled, DCAResult result) {
                    if(listener != null)
                        listener.onResult(enabled, result);

                    if(processingCallback != null) {
                        processingCallback.onResult(enabled, result);
                    }
                }
            });
    }

    /**
     * On the internal speaker route the selection is cleared to null whatever accessory is passed;
     * on any other route the given accessory is stored.
     */
    public void setSelectedAccessory(DCAAudioAccessory accessory) {
        DCAUser user = (DCAUser)getUserController().getUserSession().getUser();
        user.setSelectedDCAAudioAccessory(client.getCurrentRouteInfo(context).getAudioRouteType() == DCAAudioRouteType.TYPE_INTERNAL_SPEAKER ? null : accessory);
    }

    public void applyStereoPreference(DCAStereoPreferencePreset preset) {
        DCAUser user = (DCAUser)getUserController().getUserSession().getUser();
        user.setStereoPreference(preset);
    }
}
