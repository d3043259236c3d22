/*
 * Builds a drag-up settings panel that lets the user switch the headphone audio processing on or
 * off and, while it is on, pick a stereo preference, a headphone accessory and ten equalizer band
 * gains. Every read and write goes through the shared manager singleton; the panel keeps only its
 * own views, the last known enabled flag and a progress dialog. Pages are stacked in a navigation
 * layout: the main menu is pushed in init, and each row's click handler pushes a submenu page.
 * Tagged page changes refresh the main menu summaries. Asynchronous calls show a progress dialog
 * until their callback arrives, and equalizer edits are saved through the equalizer's own save
 * callback.
 */
package com.peldavo.nplayer.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import androidx.appcompat.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dts.dca.DCAAudioAccessory;
import com.dts.dca.enums.DCAAudioRouteType;
import com.dts.dca.enums.DCAResult;
import com.dts.dca.enums.DCAStereoPreferencePreset;
import com.dts.dca.interfaces.IDCAAudioAccessory;
import com.dts.dca.interfaces.IDCAAudioProcessingCallback;
import com.dts.dca.interfaces.IDCAAudioProcessingController;
import com.dts.dca.interfaces.IDCACustomGraphicEqualizer;
import com.dts.dca.interfaces.IDCAPresetGraphicEqualizer;
import com.peldavo.common.widget.DragPopupView;
import com.peldavo.common.widget.NavigationLayout;
import com.peldavo.nplayer.DtsHeadphoneXManager;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.Util;
import com.peldavo.nplayer.widget.setting.SettingItemView;

import java.util.List;

public class DTSHeadphoneXSettingView extends DragPopupView {
    private NavigationLayout navigationLayout;
    private ProgressDialog progressDialog;
    private View btnAccessory;
    private TextView textStereo;
    private TextView textAccessory;
    private TextView textEqualizer;
    /**
     * Last known processing state. It comes from the constructor, the controller query in init or
     * a successful switch change, and it decides which main menu rows updateSubItems shows.
     */
    private boolean enabled = false;
    private Handler handler;

    private View btnBack;
    private View btnRight;

    /**
     * Rows of the main menu page. They are found once in init and shown or hidden only by
     * updateSubItems.
     */
    private View stereoLayout;
    private View accessoryLayout;
    private View equalizerLayout;

    /**
     * Leaves enabled false, so init asks the controller for the real state whenever the manager is
     * initialized.
     */
    public DTSHeadphoneXSettingView(Context context) {
        super(context);
        init();
    }

    /**
     * A true enabled value makes init check the switch directly and skip the controller query. A
     * false value still triggers the query.
     */
    public DTSHeadphoneXSettingView(Context context, boolean enabled) {
        super(context);
        this.enabled = enabled;
        init();
    }

    /**
     * Names the preset whose ten band gains all equal the given equalizer's gains, using exact
     * float comparison. Returns null when the manager has no preset list and "Custom" when no
     * preset matches. The equalizer is dereferenced once the list has at least one entry, so a
     * null argument then throws.
     */
    private String findPresetName(IDCACustomGraphicEqualizer eq) {
        List<IDCAPresetGraphicEqualizer> presetEqualizers = DtsHeadphoneXManager.getInstance().getFilteredPresets();
        if(presetEqualizers == null) return null;
        for(IDCAPresetGraphicEqualizer equalizer : presetEqualizers) {
            // Each nested test must pass before the next band is compared. Example: gains equal to
            // a preset named "Rock" on all ten bands give "Rock", but one band that differs by
            // 0.24 dB gives "Custom". Dragged bands hold values on the 0.24 dB slider grid, so
            // they match a preset only where the preset's gain lies exactly on that grid.
            if(eq.get0Band31Hz() == equalizer.get0Band31Hz()) {
                if(eq.get1Band62Hz() == equalizer.get1Band62Hz()) {
                    if(eq.get2Band125Hz() == equalizer.get2Band125Hz()) {
                        if(eq.get3Band250Hz() == equalizer.get3Band250Hz()) {
                            if(eq.get4Band500Hz() == equalizer.get4Band500Hz()) {
                                if(eq.get5Band1KHz() == equalizer.get5Band1KHz()) {
                                    if(eq.get6Band2KHz() == equalizer.get6Band2KHz()) {
                                        if(eq.get7Band4KHz() == equalizer.get7Band4KHz()) {
                                            if(eq.get8Band8KHz() == equalizer.get8Band8KHz()) {
                                                if(eq.get9Band16KHz() == equalizer.get9Band16KHz()) {
                                                    // A full match with a preset that is itself named
                                                    // Custom, in any letter case, is skipped and the
                                                    // search moves on. The fallback below still returns
                                                    // "Custom".
                                                    if(!equalizer.getName().equalsIgnoreCase("Custom")) {
                                                        Log.i("DragPopupView", "getPresetName : "+equalizer.getName());
                                                        return equalizer.getName();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return "Custom";
    }

    /**
     * Three outcomes. When enabled and the route is not the internal speaker, all three rows are
     * shown and the method returns early. When enabled on the internal speaker, only the stereo
     * row is shown. When disabled, all three rows are hidden.
     */
    private void updateSubItems(boolean enabled) {
        if(enabled) {
            stereoLayout.setVisibility(View.VISIBLE);
            // accessory and equalizer menus are not offered for the internal speaker
            if(DtsHeadphoneXManager.getInstance().getAudioRouteType2() != DCAAudioRouteType.TYPE_INTERNAL_SPEAKER) {
                accessoryLayout.setVisibility(View.VISIBLE);
                equalizerLayout.setVisibility(View.VISIBLE);
                return;
            }
        } else {
            stereoLayout.setVisibility(View.GONE);
        }
        accessoryLayout.setVisibility(View.GONE);
        equalizerLayout.setVisibility(View.GONE);
    }

    /**
     * Writes the current values into the three main menu summaries, each followed by " >". Nothing
     * changes while the manager is not initialized.
     */
    private void updateSummaries() {
        if(DtsHeadphoneXManager.getInstance().isInitialized()) {
            DCAStereoPreferencePreset preset = DtsHeadphoneXManager.getInstance().getStereoPreference2();
            // A preset other than these three leaves the stereo summary text as it was.
            if(preset == DCAStereoPreferencePreset.PRESET_WIDE) {
                textStereo.setText(getContext().getString(R.string.wide)+" >");
            } else if(preset == DCAStereoPreferencePreset.PRESET_FRONT) {
                textStereo.setText(getContext().getString(R.string.in_front)+" >");
            } else if(preset == DCAStereoPreferencePreset.PRESET_NEAR) {
                textStereo.setText(getContext().getString(R.string.traditional)+" >");
            }

            // With no selected accessory, the accessory summary keeps its previous text.
            if(DtsHeadphoneXManager.getInstance().getSelectedAccessory() != null) {
                String modelName = DtsHeadphoneXManager.getInstance().getSelectedAccessory().getModelName();
                textAccessory.setText(modelName+" >");
            }

            // A NullPointerException thrown while the equalizer is read is caught and printed, and
            // the equalizer summary keeps its old text.
            try {
                textEqualizer.setText(findPresetName(DtsHeadphoneXManager.getInstance().getCustomGraphicEqualizer()) + " >");
            } catch(NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Any dialog still open is dismissed first, so at most one progress dialog is held at a time.
     */
    private void showProgress() {
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressDialog = ProgressDialog.show(getContext(), getContext().getString(R.string.dts_headphont_x), getContext().getString(R.string.please_wait));
    }

    /**
     * Safe to call repeatedly, because the field is cleared after the first dismiss.
     */
    private void hideProgress() {
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Only delegates to the drag popup, with no extra cleanup here.
     */
    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Order matters here. The main page must be pushed and its rows found before updateSummaries
     * and updateSubItems run, and the switch state is set before its click listener is attached.
     */
    @Override
    protected void init() {
        super.init();
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.dts_headphone_x_setting_view, this);
        handler = new Handler();


        navigationLayout = (NavigationLayout)findViewById(R.id.navigation_layout);
        btnBack = findViewById(R.id.btn_back);
        btnRight = findViewById(R.id.btn_right);
        btnRight.setVisibility(GONE);

        // Runs on every push and pop of a page.
        navigationLayout.setOnLayoutChangedListener(new NavigationLayout.OnLayoutChangedListener() {
            @Override
            public void onLayoutChanged(NavigationLayout navigationLayout, int position, View view) {
                btnRight.setVisibility(GONE);

                // Position 0 is the main menu, which has nowhere to go back to. The back button is
                // made invisible rather than gone there, so it still takes up its space.
                if(position > 0) {
                    btnBack.setVisibility(View.VISIBLE);
                } else {
                    btnBack.setVisibility(View.INVISIBLE);
                }

                // Every page pushed by this class tags its view with its layout id. A view without
                // a tag returns here, before the summary refresh. A non-Integer tag would fail
                // this cast.
                Integer layoutId = (Integer)view.getTag();
                if(layoutId == null) return;
                switch (layoutId) {
                    case R.layout.dts_headphone_x_setting_main_menu:
                        break;
                }

                // Popping a submenu back to the main menu lands here, so the summaries show the
                // choices made in that submenu.
                updateSummaries();
            }
        });

        btnBack.setVisibility(View.INVISIBLE);

        btnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                navigationLayout.popPage();
            }
        });

        Log.i("", ""+navigationLayout);

        // The page view is tagged before it is pushed, so the layout-changed callback for this
        // push already finds the tag.
        final NavigationLayout.Page layout = navigationLayout.createPage(getContext(), R.layout.dts_headphone_x_setting_main_menu);
        layout.getView().setTag(R.layout.dts_headphone_x_setting_main_menu);
        navigationLayout.pushPage(layout);

        // These lookups use the page view, because the rows live in the inflated main menu layout
        // rather than in this view's own layout.
        stereoLayout = layout.getView().findViewById(R.id.stereo_layout);
        accessoryLayout = layout.getView().findViewById(R.id.accesory_layout);
        equalizerLayout = layout.getView().findViewById(R.id.equalizer_layout);

        textStereo = (TextView) layout.getView().findViewById(R.id.text_stereo);
        textAccessory = (TextView) layout.getView().findViewById(R.id.text_accessory);
        textEqualizer = (TextView) layout.getView().findViewById(R.id.text_equalizer);

        // Runs before the switch state is known. When the controller has to be queried,
        // updateSubItems runs again in its callback.
        updateSummaries();
        updateSubItems(enabled);

        final SwitchCompat switchEnabled = (SwitchCompat) layout.getView().findViewById(R.id.switch_headphone_x_enable);
        // If the manager is not initialized, the switch keeps its layout default and no query is
        // made.
        if(DtsHeadphoneXManager.getInstance().isInitialized()) {
            IDCAAudioProcessingController controller = DtsHeadphoneXManager.getInstance().getAudioProcessingController();
            if(enabled) {
                switchEnabled.setChecked(true);
                updateSubItems(enabled);
            } else {
                // The dialog stays up until the controller reports back. Its callback overwrites
                // both the switch and the enabled field.
                showProgress();
                controller.getEnabled(new IDCAAudioProcessingCallback() {
                    @Override
                    public void onResult(boolean enabled, DCAResult dcaResult) {
                        hideProgress();
                        switchEnabled.setChecked(enabled);
                        DTSHeadphoneXSettingView.this.enabled = enabled;
                        updateSubItems(DTSHeadphoneXSettingView.this.enabled);
                    }
                });
            }
        }

        // A click listener is used instead of a checked-change listener, so the programmatic
        // setChecked calls elsewhere do not start another setEnabled2 request.
        switchEnabled.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // By the time onClick runs, the switch has already toggled, so this is the state
                // the user asked for.
                final boolean isChecked = switchEnabled.isChecked();
                Log.i("DragPopupView", "isChecked "+isChecked);
                showProgress();
                DtsHeadphoneXManager.getInstance().setEnabled2(isChecked, new IDCAAudioProcessingCallback() {
                    @Override
                    public void onResult(boolean enabled, DCAResult dcaResult) {
                        Log.i("DragPopupView", "switchHeadphoneXEnable : "+enabled+" "+dcaResult);
                        hideProgress();
                        // On success, the state reported by the callback is used rather than the
                        // requested one, and the listener hears about the change. The initial
                        // query in init never notifies the listener.
                        if(dcaResult == DCAResult.DCA_OK) {
                            DTSHeadphoneXSettingView.this.enabled = enabled;
                            switchEnabled.setChecked(enabled);
                            updateSubItems(DTSHeadphoneXSettingView.this.enabled);
                            if(onEnabledListener != null) {
                                onEnabledListener.onEnabledChanged(enabled);
                            }
                        } else {
                            // On failure, the switch goes back to its state before the click and
                            // an alert shows the result code.
                            switchEnabled.setChecked(!isChecked);
                            Util.showAlert(getContext(), "Failed DTSHeadphoneX setEnabled "+dcaResult);
                        }
                    }
                });
            }
        });

        btnAccessory = layout.getView().findViewById(R.id.btn_accessory);
        // Each click on the accessory row pushes a new accessory page with a fresh adapter built
        // from the manager's compatible accessories.
        accessoryLayout.setOnClickListener(new View.OnClickListener() {

            // Lists accessories by model name and checks the row whose unique id matches the
            // selected one, ignoring letter case.
            class AccessoryAdapter extends BaseAdapter {
                private List<DCAAudioAccessory> accessories = null;
                private DCAAudioAccessory selectedAccessory = null;
                private String selectedUniqueId = null;
                /**
                 * The list is used as given. A null list shows no rows.
                 */
                private AccessoryAdapter(List<DCAAudioAccessory> accessories) {
                    this.accessories = accessories;
                }

                public DCAAudioAccessory getAccessory(int position) {
                    return accessories.get(position);
                }

                /**
                 * Choosing an accessory takes effect at once: the manager is told before the
                 * adapter remembers its unique id. The accessory must not be null, because its id
                 * and name are read.
                 */
                public void setSelectedAccessory(DCAAudioAccessory accessory) {
                    selectedAccessory = accessory;
                    DtsHeadphoneXManager.getInstance().setSelectedAccessory(selectedAccessory);
                    selectedUniqueId = accessory.getUniqueId();
                    Log.i("DragPopupView", "setSelectedAccessory : "+accessory.getModelName());
                }

                @Override
                public int getCount() {
                    // A null list counts as empty, so getView and getAccessory are never asked for
                    // a row.
                    if(accessories != null)
                        return accessories.size();
                    return 0;
                }

                @Override
                public Object getItem(int position) {
                    return getAccessory(position);
                }

                @Override
                public long getItemId(int position) {
                    return 0;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    DCAAudioAccessory accessory = getAccessory(position);

                    SettingItemView settingItemView = null;
                    // Recycled rows are reused as SettingItemView. Text and check state are set
                    // again below, so no earlier row's data is shown.
                    if(convertView != null) {
                        settingItemView = (SettingItemView)convertView;
                    } else {
                        settingItemView = new SettingItemView(getContext());
                    }

                    settingItemView.getCheckBox().setFocusable(false);
                    settingItemView.getCheckBox().setClickable(false);
                    settingItemView.getTextName().setText(accessory.getModelName());
                    // When no id has been selected, the check box is left as it is.
                    if(selectedUniqueId != null) {
                        if(selectedUniqueId.equalsIgnoreCase(accessory.getUniqueId())) {
                            settingItemView.getCheckBox().setChecked(true);
                        } else {
                            settingItemView.getCheckBox().setChecked(false);
                        }
                    }

                    return settingItemView;
                }
            }

            // Replaced on every click, so the item click handler below always works with the
            // adapter of the newest accessory page.
            private AccessoryAdapter accessoryAdapter;
            @Override
            public void onClick(View view) {

                NavigationLayout.Page layout = navigationLayout.createPage(getContext(), R.layout.dts_headphone_x_accessory_menu);
                layout.getView().setTag(R.layout.dts_headphone_x_accessory_menu);
                navigationLayout.pushPage(layout);
                ListView listView = (ListView)layout.getView().findViewById(R.id.list_view);
                List<DCAAudioAccessory> accessories = DtsHeadphoneXManager.getInstance().getCompatibleAccessories();
                accessoryAdapter = new AccessoryAdapter(accessories);
                DCAAudioAccessory selectedAccessory = DtsHeadphoneXManager.getInstance().getSelectedAccessory();
                // The manager's current accessory is marked as selected. With none selected, no row
                // is marked.
                if(selectedAccessory != null) {
                    accessoryAdapter.setSelectedAccessory(selectedAccessory);
                }
                listView.setAdapter(accessoryAdapter);
                // A tap selects the accessory in the manager and redraws the list to move the
                // check mark. The page stays open, and the summary refreshes on the next page
                // change.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                        DCAAudioAccessory accessory = accessoryAdapter.getAccessory(position);
                        accessoryAdapter.setSelectedAccessory(accessory);
                        accessoryAdapter.notifyDataSetChanged();
                    }
                });
            }
        });


        // Shows the three stereo presets as fixed rows and checks the one equal to the held
        // preset. Row order must match the indices used in the stereo item click handler below: 0
        // Wide, 1 In-Front, 2 Traditional.
        class StereoAdapter extends BaseAdapter {
            DCAStereoPreferencePreset preset;

            private StereoAdapter(DCAStereoPreferencePreset preset) {
                this.preset = preset;
            }

            public void setPreset(DCAStereoPreferencePreset preset) {
                this.preset = preset;
            }

            @Override
            public int getCount() {
                // Fixed count, because the rows are built from position alone and getItem returns
                // nothing.
                return 3;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                SettingItemView itemView = null;
                if(convertView != null) {
                    itemView = (SettingItemView)convertView;
                } else {
                    itemView = new SettingItemView(getContext());
                }
                // Cleared first so a recycled row does not keep an old check. A preset outside the
                // three rows leaves every row unchecked.
                itemView.getCheckBox().setChecked(false);
                if(position == 0) {
                    itemView.getTextName().setText("Wide");
                    if(preset == DCAStereoPreferencePreset.PRESET_WIDE) {
                        itemView.getCheckBox().setChecked(true);
                    }
                } else if(position == 1) {
                    itemView.getTextName().setText("In-Front");
                    if(preset == DCAStereoPreferencePreset.PRESET_FRONT) {
                        itemView.getCheckBox().setChecked(true);
                    }
                } else if(position == 2) {
                    itemView.getTextName().setText("Traditional");
                    if(preset == DCAStereoPreferencePreset.PRESET_NEAR) {
                        itemView.getCheckBox().setChecked(true);
                    }
                }

                // The check box only shows state. Making it unclickable and unfocusable lets taps
                // reach the list row.
                itemView.getCheckBox().setClickable(false);
                itemView.getCheckBox().setFocusable(false);
                return itemView;
            }
        }


        // stereo menu
        layout.getView().findViewById(R.id.btn_stereo);
        // Each click pushes a new stereo page whose adapter starts from the manager's current
        // preference.
        stereoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NavigationLayout.Page layout = navigationLayout.createPage(getContext(), R.layout.dts_headphone_x_stereo_menu);
                layout.getView().setTag(R.layout.dts_headphone_x_stereo_menu);
                navigationLayout.pushPage(layout);
                ListView listView = (ListView)layout.getView().findViewById(R.id.list_view);
                final DCAStereoPreferencePreset preset = DtsHeadphoneXManager.getInstance().getStereoPreference2();
                final StereoAdapter stereoAdapter = new StereoAdapter(preset);
                listView.setAdapter(stereoAdapter);
                // The index maps to a preset, which is applied through the manager and then
                // mirrored in the adapter. An index outside 0 to 2 changes nothing but still
                // redraws.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                        if(index == 0) {
                            DtsHeadphoneXManager.getInstance().applyStereoPreference(DCAStereoPreferencePreset.PRESET_WIDE);
                            stereoAdapter.setPreset(DCAStereoPreferencePreset.PRESET_WIDE);
                        } else if(index == 1) {
                            DtsHeadphoneXManager.getInstance().applyStereoPreference(DCAStereoPreferencePreset.PRESET_FRONT);
                            stereoAdapter.setPreset(DCAStereoPreferencePreset.PRESET_FRONT);
                        } else if(index == 2) {
                            DtsHeadphoneXManager.getInstance().applyStereoPreference(DCAStereoPreferencePreset.PRESET_NEAR);
                            stereoAdapter.setPreset(DCAStereoPreferencePreset.PRESET_NEAR);
                        }
                        stereoAdapter.notifyDataSetChanged();
                    }
                });
            }
        });

        // equalizer menu
        layout.getView().findViewById(R.id.btn_equalizer);
        // Drives the equalizer page. The fields hold the views of the most recently pushed
        // equalizer page and are bound again on each click, so the helper methods always work on
        // that page.
        equalizerLayout.setOnClickListener(new View.OnClickListener() {
            private TextView presetNameText;
            private SeekBar seek31;
            private SeekBar seek62;
            private SeekBar seek125;
            private SeekBar seek250;
            private SeekBar seek500;
            private SeekBar seek1024;
            private SeekBar seek2048;
            private SeekBar seek4096;
            private SeekBar seek8192;
            private SeekBar seek16384;
            private TextView text31;
            private TextView text62;
            private TextView text125;
            private TextView text250;
            private TextView text500;
            private TextView text1024;
            private TextView text2048;
            private TextView text4096;
            private TextView text8192;
            private TextView text16384;

            // maps a gain of -12..12 dB to a seek bar progress of 0..100
            private int toProgress(float gain) {
                // The cast truncates toward zero. Example: 2.9 dB gives 14.9 × 4.1667 ≈ 62.08, so
                // progress 62. 12 dB gives 100 and −12 dB gives 0.
                return (int)(((double)gain + 12.0) * (3200.0/768.0));
            }

            // Reloads the manager's current equalizer, shows its preset name and slider positions,
            // then attaches listeners bound to that equalizer object. It runs on page open and
            // again after a preset is applied.
            private void initValues() {
                final IDCACustomGraphicEqualizer eq = DtsHeadphoneXManager.getInstance().getCustomGraphicEqualizer();

                presetNameText.setText(findPresetName(eq));

                setValues(eq);

                // Listeners are attached after setValues, so the first fill does not write back.
                // On later calls the previous listeners are still attached while setValues runs,
                // and they ignore those setProgress calls.
                seek31.setOnSeekBarChangeListener(createSeekListener(eq));
                seek62.setOnSeekBarChangeListener(createSeekListener(eq));
                seek125.setOnSeekBarChangeListener(createSeekListener(eq));
                seek250.setOnSeekBarChangeListener(createSeekListener(eq));
                seek500.setOnSeekBarChangeListener(createSeekListener(eq));
                seek1024.setOnSeekBarChangeListener(createSeekListener(eq));
                seek2048.setOnSeekBarChangeListener(createSeekListener(eq));
                seek4096.setOnSeekBarChangeListener(createSeekListener(eq));
                seek8192.setOnSeekBarChangeListener(createSeekListener(eq));
                seek16384.setOnSeekBarChangeListener(createSeekListener(eq));
            }

            // The sliders show truncated progress, but the texts show the exact stored gain to one
            // decimal. Example: a stored 3.0 dB sits at progress 62 while its label reads 3.0 dB.
            private void setValues(IDCACustomGraphicEqualizer eq) {
                seek31.setProgress(toProgress(eq.get0Band31Hz()));
                seek62.setProgress(toProgress(eq.get1Band62Hz()));
                seek125.setProgress(toProgress(eq.get2Band125Hz()));
                seek250.setProgress(toProgress(eq.get3Band250Hz()));
                seek500.setProgress(toProgress(eq.get4Band500Hz()));
                seek1024.setProgress(toProgress(eq.get5Band1KHz()));
                seek2048.setProgress(toProgress(eq.get6Band2KHz()));
                seek4096.setProgress(toProgress(eq.get7Band4KHz()));
                seek8192.setProgress(toProgress(eq.get8Band8KHz()));
                seek16384.setProgress(toProgress(eq.get9Band16KHz()));

                text31.setText(String.format("%.1f dB", eq.get0Band31Hz()));
                text62.setText(String.format("%.1f dB", eq.get1Band62Hz()));
                text125.setText(String.format("%.1f dB", eq.get2Band125Hz()));
                text250.setText(String.format("%.1f dB", eq.get3Band250Hz()));
                text500.setText(String.format("%.1f dB", eq.get4Band500Hz()));
                text1024.setText(String.format("%.1f dB", eq.get5Band1KHz()));
                text2048.setText(String.format("%.1f dB", eq.get6Band2KHz()));
                text4096.setText(String.format("%.1f dB", eq.get7Band4KHz()));
                text8192.setText(String.format("%.1f dB", eq.get8Band8KHz()));
                text16384.setText(String.format("%.1f dB", eq.get9Band16KHz()));
            }

            // One listener is made per slider. Each one checks the slider's id to decide which
            // band to write, so all of them share the same code.
            private SeekBar.OnSeekBarChangeListener createSeekListener(final IDCACustomGraphicEqualizer eq) {
                return new SeekBar.OnSeekBarChangeListener() {
                    // Only user changes are applied; setProgress calls arrive with b false and are
                    // ignored. Each call stores the quantized gain in eq. Steps are 0.24 dB: 62
                    // gives 2.88 dB and 63 gives 3.12 dB, so 3.0 dB cannot be reached by dragging.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                        if(!b) return;
                        // maps a progress of 0..100 back to a gain of -12..12 dB
                        float gainDb = (float)(((double)i / 100.0) * (768.0/32.0) - 12.0);
                        Log.i("DragPopupView", "setGaindB "+gainDb);
                        // The id checks must match the ids bound in onClick. A slider with any
                        // other id changes nothing.
                        if(seekBar.getId() == R.id.seek_equalizer_31hz) {
                            eq.set0Band31Hz(gainDb);
                            text31.setText(String.format("%.1f dB", gainDb));
                        } else if(seekBar.getId() == R.id.seek_equalizer_62hz) {
                            eq.set1Band62Hz(gainDb);
                            text62.setText(String.format("%.1f dB", gainDb));
                        } else if(seekBar.getId() == R.id.seek_equalizer_125hz) {
                            eq.set2Band125Hz(gainDb);
                            text125.setText(String.format("%.1f dB", gainDb));
                        } else if(seekBar.getId() == R.id.seek_equalizer_250hz) {
                            eq.set3Band250Hz(gainDb);
                            text250.setText(String.format("%.1f dB", gainDb));
                        } else if(seekBar.getId() == R.id.seek_equalizer_500hz) {
                            eq.set4Band500Hz(gainDb);
                            text500.setText(String.format("%.1f dB", gainDb));
                        } else if(seekBar.getId() == R.id.seek_equalizer_1024hz) {
                            eq.set5Band1KHz(gainDb);
                            text1024.setText(String.format("%.1f dB", gainDb));
                        } else if(seekBar.getId() == R.id.seek_equalizer_2048hz) {
                            eq.set6Band2KHz(gainDb);
                            text2048.setText(String.format("%.1f dB", gainDb));
                        } else if(seekBar.getId() == R.id.seek_equalizer_4096hz) {
                            eq.set7Band4KHz(gainDb);
                            text4096.setText(String.format("%.1f dB", gainDb));
                        } else if(seekBar.getId() == R.id.seek_equalizer_8192hz) {
                            eq.set8Band8KHz(gainDb);
                            text8192.setText(String.format("%.1f dB", gainDb));
                        } else if(seekBar.getId() == R.id.seek_equalizer_16384hz) {
                            eq.set9Band16KHz(gainDb);
                            text16384.setText(String.format("%.1f dB", gainDb));
                            Log.i("DragPopupView", "getGaindB "+eq.get9Band16KHz());
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    // Saving happens only when a drag ends. Gains set in between stay unsaved until
                    // the next release.
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // The save result is only logged, and a toast appears when it is not
                        // DCA_OK. Either way, the preset name is worked out again from the
                        // in-memory equalizer.
                        eq.save(new IDCAAudioAccessory.IDCAAudioAccessoryModifiedCallback() {
                            @Override
                            public void onIDCAGraphicEqualizerModified(DCAResult dcaResult) {
                                Log.i("DragPopupView", "onSeek result "+dcaResult);
                                if(dcaResult != DCAResult.DCA_OK) {
                                    Toast.makeText(getContext(), ""+dcaResult.toString(), 2).show();
                                }
                                presetNameText.setText(findPresetName(eq));
                            }
                        });
                    }
                };
            }

            // Binding order matters. All twenty views must be found before initValues runs,
            // because it writes to every one of them.
            @Override
            public void onClick(View view) {
                NavigationLayout.Page layout = navigationLayout.createPage(getContext(), R.layout.dts_headphone_x_equalizer_menu);
                layout.getView().setTag(R.layout.dts_headphone_x_equalizer_menu);
                navigationLayout.pushPage(layout);
                // Opens a preset list page where picking a preset copies its gains into the custom
                // equalizer.
                final View presetLayout = layout.getView().findViewById(R.id.preset_layout);
                presetNameText = (TextView) layout.getView().findViewById(R.id.text_preset_name);
                seek31 = (SeekBar) layout.getView().findViewById(R.id.seek_equalizer_31hz);
                seek62 = (SeekBar) layout.getView().findViewById(R.id.seek_equalizer_62hz);
                seek125 = (SeekBar) layout.getView().findViewById(R.id.seek_equalizer_125hz);
                seek250 = (SeekBar) layout.getView().findViewById(R.id.seek_equalizer_250hz);
                seek500 = (SeekBar) layout.getView().findViewById(R.id.seek_equalizer_500hz);
                seek1024 = (SeekBar) layout.getView().findViewById(R.id.seek_equalizer_1024hz);
                seek2048 = (SeekBar) layout.getView().findViewById(R.id.seek_equalizer_2048hz);
                seek4096 = (SeekBar) layout.getView().findViewById(R.id.seek_equalizer_4096hz);
                seek8192 = (SeekBar) layout.getView().findViewById(R.id.seek_equalizer_8192hz);
                seek16384 = (SeekBar) layout.getView().findViewById(R.id.seek_equalizer_16384hz);
                text31 = (TextView) layout.getView().findViewById(R.id.text_equalizer_31hz);
                text62 = (TextView) layout.getView().findViewById(R.id.text_equalizer_62hz);
                text125 = (TextView) layout.getView().findViewById(R.id.text_equalizer_125hz);
                text250 = (TextView) layout.getView().findViewById(R.id.text_equalizer_250hz);
                text500 = (TextView) layout.getView().findViewById(R.id.text_equalizer_500hz);
                text1024 = (TextView) layout.getView().findViewById(R.id.text_equalizer_1024hz);
                text2048 = (TextView) layout.getView().findViewById(R.id.text_equalizer_2048hz);
                text4096 = (TextView) layout.getView().findViewById(R.id.text_equalizer_4096hz);
                text8192 = (TextView) layout.getView().findViewById(R.id.text_equalizer_8192hz);
                text16384 = (TextView) layout.getView().findViewById(R.id.text_equalizer_16384hz);

                initValues();

                // Each click pushes a new preset page with a fresh adapter, which the item click
                // handler reads through this field.
                presetLayout.setOnClickListener(new OnClickListener() {
                    private PresetAdapter presetAdapter;
                    @Override
                    public void onClick(View view) {
                        NavigationLayout.Page layout = navigationLayout.createPage(getContext(), R.layout.dts_headphone_x_preset_menu);
                        layout.getView().setTag(R.layout.dts_headphone_x_preset_menu);
                        navigationLayout.pushPage(layout);

                        ListView listView = (ListView) layout.getView().findViewById(R.id.list_view);
                        // The adapter works out the current preset name once, here, from the
                        // equalizer as it stands at this moment.
                        presetAdapter = new PresetAdapter(DtsHeadphoneXManager.getInstance().getCustomGraphicEqualizer(), DtsHeadphoneXManager.getInstance().getFilteredPresets());
                        listView.setAdapter(presetAdapter);
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                                // Rows stay unclickable until the save callback arrives, so a
                                // second tap cannot start an overlapping copy and save.
                                presetAdapter.setItemsEnabled(false);
                                final IDCAPresetGraphicEqualizer preset = presetAdapter.getPreset(position);
                                Log.i("DragPopupView", "onItemClick preset "+preset.getName());
                                // The equalizer is fetched from the manager again instead of
                                // reusing the one captured by initValues, and all ten band gains
                                // are copied into it before one save.
                                final IDCACustomGraphicEqualizer eq2 = DtsHeadphoneXManager.getInstance().getCustomGraphicEqualizer();
                                eq2.set0Band31Hz(preset.get0Band31Hz());
                                eq2.set1Band62Hz(preset.get1Band62Hz());
                                eq2.set2Band125Hz(preset.get2Band125Hz());
                                eq2.set3Band250Hz(preset.get3Band250Hz());
                                eq2.set4Band500Hz(preset.get4Band500Hz());
                                eq2.set5Band1KHz(preset.get5Band1KHz());
                                eq2.set6Band2KHz(preset.get6Band2KHz());
                                eq2.set7Band4KHz(preset.get7Band4KHz());
                                eq2.set8Band8KHz(preset.get8Band8KHz());
                                eq2.set9Band16KHz(preset.get9Band16KHz());
                                eq2.save(new IDCAAudioAccessory.IDCAAudioAccessoryModifiedCallback() {
                                    @Override
                                    public void onIDCAGraphicEqualizerModified(DCAResult dcaResult) {
                                        // Whatever the save result, the rows are enabled again,
                                        // the preset page is popped and the equalizer page reloads
                                        // from the manager. That also replaces the slider
                                        // listeners so they write to the current equalizer object.
                                        presetAdapter.setItemsEnabled(true);
                                        navigationLayout.popPage();
                                        initValues();
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });

    }

    /**
     * Informed only after a successful change made from the switch.
     */
    public interface OnEnabledListener {
        void onEnabledChanged(boolean enabled);
    }
    /**
     * May be null. It is checked before each call.
     */
    private OnEnabledListener onEnabledListener;

    public void setOnEnabledListener(OnEnabledListener listener) {
        this.onEnabledListener = listener;
    }


    /**
     * Lists the filtered presets by name and checks the row whose name equals the current preset
     * name, ignoring letter case.
     */
    private class PresetAdapter extends BaseAdapter {
        private List<IDCAPresetGraphicEqualizer> presets = null;
        private IDCAPresetGraphicEqualizer currentEqualizer = null;
        private String currentPresetName = null;
        private boolean itemsEnabled = true;

        /**
         * The name is computed once, so the check mark shows the state when the page opened. After
         * a pick the page is popped, so it is never redrawn.
         */
        private PresetAdapter(IDCACustomGraphicEqualizer currentEqualizer,List<IDCAPresetGraphicEqualizer> presets) {
            this.currentEqualizer = currentEqualizer;
            currentPresetName = findPresetName(currentEqualizer);
            this.presets = presets;
        }

        public IDCAPresetGraphicEqualizer getPreset(int position) {
            return presets.get(position);
        }

        public void setItemsEnabled(boolean itemsEnabled) {
            this.itemsEnabled = itemsEnabled;
        }

        @Override
        public int getCount() {
            // The list must not be null here, since its size is read directly.
            return presets.size();
        }

        @Override
        public Object getItem(int position) {
            return getPreset(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SettingItemView settingItemView = null;
            if(convertView != null) {
                settingItemView = (SettingItemView)convertView;
            } else {
                settingItemView = new SettingItemView(getContext());
            }
            IDCAPresetGraphicEqualizer preset = presets.get(position);
            settingItemView.getTextName().setText(preset.getName());

            // If findPresetName returned null, this comparison throws. A current name of "Custom"
            // checks a preset of that name when one exists.
            if(currentPresetName.equalsIgnoreCase(preset.getName())) {
                settingItemView.getCheckBox().setChecked(true);
            } else {
                settingItemView.getCheckBox().setChecked(false);
            }

            settingItemView.getCheckBox().setClickable(false);
            settingItemView.getCheckBox().setFocusable(false);
            return settingItemView;
        }

        @Override
        public boolean isEnabled(int position) {
            // The same flag covers every row, so while it is false the list treats all rows as
            // disabled and ignores taps on them.
            return itemsEnabled;
        }
    }
}
