/*
 * Builds an immutable media configuration from the provisioned key/value map. ICE server strings
 * are copied as given, the video flag is parsed, and three device names are matched against the
 * devices webrtc-java reports when the object is built. The getters only return these resolved
 * values, so a device plugged in later is not seen until a new SipConfig is built.
 */
package com.zenvera.config;

import dev.onvoid.webrtc.media.Device;
import dev.onvoid.webrtc.media.MediaDevices;
import dev.onvoid.webrtc.media.audio.AudioDevice;
import dev.onvoid.webrtc.media.video.VideoDevice;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Configurazione media ricevuta dal provisioning (ProvisioningClient.ActivationResult.config).
 * Devices are named in the config and looked up in webrtc-java's lists; a missing or unknown
 * name gives null, which WebRtcManager treats as the system default.
 */
public class SipConfig {

    private final String stunServer;
    private final String turnServer;
    private final String turnUsername;
    private final String turnPassword;
    private final boolean videoEnabled;
    private final AudioDevice audioInputDevice;
    private final AudioDevice audioOutputDevice;
    private final VideoDevice videoDevice;

    public SipConfig(Map<String, String> config) {
        // An absent key leaves the matching field null; nothing here checks the values.
        this.stunServer = config.get("stunServer");
        this.turnServer = config.get("turnServer");
        this.turnUsername = config.get("turnUsername");
        this.turnPassword = config.get("turnPassword");
        // Boolean.parseBoolean gives true only for "true" in any letter case, so a missing key or
        // any other text turns video off.
        this.videoEnabled = Boolean.parseBoolean(config.get("videoEnabled"));
        this.audioInputDevice = findDevice(config.get("audioInputDevice"), MediaDevices::getAudioCaptureDevices);
        this.audioOutputDevice = findDevice(config.get("audioOutputDevice"), MediaDevices::getAudioRenderDevices);
        this.videoDevice = findDevice(config.get("videoDevice"), MediaDevices::getVideoCaptureDevices);
    }

    /** The list is only asked for when a name is given. */
    private static <T extends Device> T findDevice(String name, Supplier<List<T>> devices) {
        if (name == null || name.isEmpty()) return null;
        for (T device : devices.get()) {
            if (name.equals(device.getName())) return device;
        }
        return null;
    }

    public boolean isVideoEnabled() { return videoEnabled; }
    public AudioDevice getAudioInputDevice() { return audioInputDevice; }
    public AudioDevice getAudioOutputDevice() { return audioOutputDevice; }
    public VideoDevice getVideoDevice() { return videoDevice; }
    public String getStunServer() { return stunServer; }
    public String getTurnServer() { return turnServer; }
    public String getTurnUsername() { return turnUsername; }
    public String getTurnPassword() { return turnPassword; }
}
