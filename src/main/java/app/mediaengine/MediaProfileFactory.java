/*
 * Chooses the DeviceMediaProfile subclass for the running device from its Build.MODEL string. If
 * no model check matches, it probes the filesystem for an Amlogic device and then falls back to a
 * default profile. A single static method does all the work, and each call builds a new profile
 * object, so the decoder scan in the DeviceMediaProfile constructor runs again on every call.
 */
package app.mediaengine;

import android.os.Build;
import android.util.Log;

import java.io.File;

import app.device.profile.AmazonFireTvDevice;
import app.device.profile.AmazonFireTvGen2Device;
import app.device.profile.AmazonFireTvGen3Device;
import app.device.profile.AmazonFireTvStick4kMaxDevice;
import app.device.profile.AmazonFireTvStickGen1Device;
import app.device.profile.AmazonFireTvStickGen2Device;
import app.device.profile.AmazonFireTvStickGen3Device;
import app.device.profile.AsusNexusPlayerAndroidTvDevice;
import app.device.profile.ChromecastGoogleTvDevice;
import app.device.profile.DefaultDevice;
import app.device.profile.AmazonFireTvCubeDevice;
import app.device.profile.AmazonFireTvGen1Device;
import app.device.profile.AmazonFireTvEditionToshibaDevice;
import app.device.profile.AmazonFireTvEditionDevice;
import app.device.profile.GenericAmlogicDevice;
import app.device.profile.GoogleAdtTvDevice;
import app.device.profile.NvidiaShieldProfile;
import app.device.profile.PhilipsAndroidTvDevice;
import app.device.profile.SonyBraviaProfile;
import app.device.profile.UgoosProfile;
import app.device.profile.XiaomiMiBoxProfile;
import app.device.profile.XiaomiMiTv4sProfile;

public class MediaProfileFactory {

    /**
     * Picks a profile by substring match on Build.MODEL. The first match wins, so order matters:
     * "AFTMM" is tested before "AFTM" because it contains it, and the catch-all startsWith("AFT")
     * comes after every specific Fire TV code. Only the ADT-1 profile is not handed hdAudio.
     */
    public static DeviceMediaProfile create(boolean hdAudio) {
        Log.i("DeviceMediaProfileFct", "Detecting media profile");

        // Every branch below reads this one value, so the choice depends only on the model string
        // until the final filesystem fallback.
        String model = Build.MODEL;
        Log.i("DeviceMediaProfileFct", "Model: " + model);

        // Checks are case-sensitive, so a model reported in lowercase, such as "shield android
        // tv", misses the SHIELD branch and falls through to the later checks.
        if (model.contains("ADT-1"))
            return new GoogleAdtTvDevice();
        else if (model.contains("Nexus Player"))
            return new AsusNexusPlayerAndroidTvDevice(hdAudio);
        else if (model.contains("AFTB"))
            return new AmazonFireTvGen1Device(hdAudio);
        else if (model.contains("AFTS"))
            return new AmazonFireTvGen2Device(hdAudio);
        else if (model.contains("AFTN"))
            return new AmazonFireTvGen3Device(hdAudio);
        else if (model.contains("AFTA"))
            return new AmazonFireTvCubeDevice(hdAudio);
        else if (model.contains("AFTMM"))
            return new AmazonFireTvStickGen3Device(hdAudio);
        else if (model.contains("AFTM"))
            return new AmazonFireTvStickGen1Device(hdAudio);
        else if (model.contains("AFTT"))
            return new AmazonFireTvStickGen2Device(hdAudio);
        else if (model.contains("AFTRS"))
            return new AmazonFireTvEditionDevice(hdAudio);
        else if (model.contains("AFTKMST12"))
            return new AmazonFireTvEditionToshibaDevice(hdAudio);
        else if (model.contains("AFTKA"))
            return new AmazonFireTvStick4kMaxDevice(hdAudio);
        else if (model.startsWith("AFT"))
            return new AmazonFireTvDevice(hdAudio); // Other Fire TV devices
        else if (model.contains("SHIELD") && model.contains("TV"))
            return new NvidiaShieldProfile(hdAudio);
        else if (model.contains("BRAVIA"))
            return new SonyBraviaProfile(hdAudio);
        else if (model.contains("QM1") || model.contains("QV1"))
            return new PhilipsAndroidTvDevice(hdAudio);
        else if (model.contains("MIBOX3") || model.contains("MIBOX4"))
            return new XiaomiMiBoxProfile(hdAudio);
        else if (model.contains("MiTV-MSSP1"))
            return new XiaomiMiTv4sProfile(hdAudio);
        else if (model.contains("UGOOS") || model.contains("Model-X"))
            return new UgoosProfile(hdAudio);
        else if (model.contains("Chromecast")) {
            // This is the last model test; a Chromecast whose model string also contained an
            // earlier token, such as "BRAVIA", would take that earlier branch instead.
            return new ChromecastGoogleTvDevice(hdAudio);
        }
        else {
            // Check for Amlogic amstream device
            try {
                // Reached only when no model string matched; a /sys/class/amstream directory
                // selects the generic Amlogic profile, and any exception from the check is
                // swallowed so the default is used instead.
                File amstream = new File("/sys/class/amstream");
                if (amstream.exists() && amstream.isDirectory())
                    return new GenericAmlogicDevice(hdAudio);
            } catch (Exception e) {}

            // Also reached when that path exists but is a regular file rather than a directory.
            return new DefaultDevice(hdAudio);
        }
    }

}
