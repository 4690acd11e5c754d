/*
 * Keeps two volume variables current from AudioManager. The NotifierVariableUpdater base is given
 * the volume-changed action, and each notification reruns update, which writes both levels and
 * asks for a redraw.
 */
package app.aliyun.aml.data;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * Puts the volume levels of the music and ring streams into volume_music and volume_ring, on
 * init and on each VOLUME_CHANGED broadcast.
 */
public class VolumeVariableUpdater extends NotifierVariableUpdater {
    private final AudioManager mAudioManager;

    public VolumeVariableUpdater(VariableUpdaterManager vm) {
        super(vm, AudioManager.VOLUME_CHANGED_ACTION);
        // Looked up in the constructor, so the context must be ready by then.
        mAudioManager = (AudioManager) vm.getContext().mContext
                .getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void init() {
        super.init();
        update();
    }

    @Override
    public void onNotify(Context context, Intent intent, Object object) {
        update();
    }

    private void update() {
        Variables v = getContext().mVariables;
        // Stream volumes are step indexes, not percentages, and their range depends on the device.
        v.putNum("volume_music", mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        v.putNum("volume_ring", mAudioManager.getStreamVolume(AudioManager.STREAM_RING));
        getContext().requestUpdate();
    }
}
