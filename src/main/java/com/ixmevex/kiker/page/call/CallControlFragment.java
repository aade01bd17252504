/*
 * Inflates the call-control panel, wires its buttons to the hosting activity and keeps the speaker
 * and mute icons in step with what the activity reports. The activity is captured as an
 * OnCallEvents in onAttach, and each click handler forwards to it, so attach has to happen before
 * any click arrives. Speaker and mute use the view's selected state as their on/off display: the
 * fragment sets the initial look and then only mirrors the boolean the activity returns, so the
 * activity owns the real audio state.
 */
package com.ixmevex.kiker.page.call;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixmevex.kiker.R;
import com.ixmevex.kiker.utils.ImageUtils;

/**
 * Fragment for call control.
 */
public class CallControlFragment extends Fragment {

    private View controlView;
    private TextView contactView;
    private ImageButton disconnectButton;
    private ImageButton cameraSwitchButton;
    private TextView captureFormatText;
    private SeekBar captureFormatSlider;
    private ImageView speaker;
    private ImageView mute;
    private ImageButton reportBtn;
    private ImageButton giftBtn;
    /**
     * Receiver of every button action; it is set in onAttach and the click handlers use it without
     * a null check.
     */
    private OnCallEvents callEvents;
    private boolean videoCallEnabled = true;

    /**
     * Callbacks the hosting activity must implement. onSpeaker and onMute carry out the toggle
     * themselves and return the resulting state, which the fragment then displays.
     */
    public interface OnCallEvents {

        void onCallHangUp();

        void onCameraSwitch();

        void onVideoScalingSwitch();

        void onCaptureFormatChange(int width, int height, int framerate);

        boolean onSpeaker();

        boolean onMute();

        void report();

        void gift();

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false keeps the inflater from adding the view to container, because the fragment
        // framework attaches the returned view itself.
        controlView = inflater.inflate(R.layout.fragment_video_call, container, false);
        // Create UI controls.
        contactView = controlView.findViewById(R.id.contact_name_call);
        disconnectButton = controlView.findViewById(R.id.button_call_disconnect);
        reportBtn = controlView.findViewById(R.id.button_call_report);
        giftBtn = controlView.findViewById(R.id.button_gift);
        cameraSwitchButton = controlView.findViewById(R.id.button_call_switch_camera);
        captureFormatText = controlView.findViewById(R.id.capture_format_text_call);
        captureFormatSlider = controlView.findViewById(R.id.capture_format_slider_call);

        speaker = controlView.findViewById(R.id.speaker);
        mute = controlView.findViewById(R.id.muter);

        ImageUtils.buttonEffect(disconnectButton);
        ImageUtils.buttonEffect(cameraSwitchButton);
        ImageUtils.buttonEffect(speaker);
        ImageUtils.buttonEffect(mute);
        ImageUtils.buttonEffect(reportBtn);
        ImageUtils.buttonEffect(giftBtn);

        // Add buttons click events.
        disconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callEvents.onCallHangUp();
            }
        });

        reportBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callEvents.report();
            }
        });


        giftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callEvents.gift();
            }
        });

        cameraSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callEvents.onCameraSwitch();
            }
        });

        // Initial look before any callback has reported a state: speaker shown as on, mute shown
        // as off.
        speaker.setSelected(true);
        mute.setSelected(false);
        speaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The icon follows the returned value instead of flipping locally, so if the
                // activity refuses the change the icon stays as it was.
                boolean current = callEvents.onSpeaker();
                speaker.setSelected(current);
            }
        });

        mute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isMuted = callEvents.onMute();
                mute.setSelected(isMuted);
            }
        });

        return controlView;
    }

    @Override
    public void onStart() {
        super.onStart();
        getArguments();
        // When video is off, INVISIBLE hides the switch-camera button but keeps its space, so the
        // rest of the panel does not shift.
        if (!videoCallEnabled) {
            cameraSwitchButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnCallEvents; any other activity makes this cast throw
        // ClassCastException.
        callEvents = (OnCallEvents) activity;
    }

}
