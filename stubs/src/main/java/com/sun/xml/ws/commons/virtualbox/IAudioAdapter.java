/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS wrappers of the 2.0 API), which no package
 * registry serves: the audio adapter of a machine.
 * The host model speaks the 3.0 API, so through this generation only the version probe is
 * served (VirtualBox.connect, IVirtualBox.getVersion, VirtualBox.disconnect); every other
 * call is refused with a fault.
 */
package com.sun.xml.ws.commons.virtualbox;

import org.virtualbox.AudioControllerType;
import org.virtualbox.VboxPortType;

/**
 * Both setters throw here; the SDK wrapper sends them to the web service.
 */
public class IAudioAdapter extends IUnknown {

    public IAudioAdapter(String _this, VboxPortType port) {
        super(_this, port);
    }

    public void setAudioController(AudioControllerType controller) {
        throw port.unsupported("IAudioAdapter.setAudioController");
    }

    public void setEnabled(boolean enabled) {
        throw port.unsupported("IAudioAdapter.setEnabled");
    }
}
