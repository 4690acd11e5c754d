package app.aliyun.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Which processes are playing audio now, from the framework's audio playback state.
 */
public class AudioOutputHelper {
    public static List<String> getActiveProcessNameList(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        List<String> names = new ArrayList<String>();
        for (AudioPlaybackConfiguration conf : am.getActivePlaybackConfigurations()) {
            if (conf.isActive()) {
                String[] packages = context.getPackageManager().getPackagesForUid(conf.getClientUid());
                if (packages != null) {
                    for (String name : packages) {
                        names.add(name);
                    }
                }
            }
        }
        return names;
    }

    public static boolean isActiveProcess(Context context, String packageName) {
        return getActiveProcessNameList(context).contains(packageName);
    }
}
