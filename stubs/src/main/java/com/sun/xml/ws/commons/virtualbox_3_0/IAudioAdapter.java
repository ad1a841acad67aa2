/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS wrappers of the 3.0 API), which no package
 * registry serves: the audio adapter of a machine.
 */
package com.sun.xml.ws.commons.virtualbox_3_0;

import org.virtualbox_3_0.AudioControllerType;
import org.virtualbox_3_0.VboxPortType;

public class IAudioAdapter extends IUnknown {

    public IAudioAdapter(String _this, VboxPortType port) {
        super(_this, port);
    }

    public Boolean getEnabled() {
        return call(() -> view("audio").getMachine().mAudioEnabled);
    }

    public void setEnabled(boolean enabled) {
        run(() -> view("audio").edit().mAudioEnabled = enabled);
    }

    public AudioControllerType getAudioController() {
        return call(() -> view("audio").getMachine().mAudioController);
    }

    public void setAudioController(AudioControllerType controller) {
        run(() -> view("audio").edit().mAudioController = controller);
    }
}
