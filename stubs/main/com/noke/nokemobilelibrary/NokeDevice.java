// Stand-in for the Noke mobile library's NokeDevice, a Noke lock: it keeps the lock state from its
// advertisement, the session of its connection and the last commands it got.
package com.noke.nokemobilelibrary;

public class NokeDevice {
    public static final int ERROR_INVALID_COMMANDS = 1;

    private final String name;
    private final String mac;
    int lockState = -1;
    String session;
    NokeDeviceManagerService service;
    private String commands;

    public NokeDevice(String name, String mac) {
        this.name = name;
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public String getMac() {
        return mac;
    }

    public String getSerial() {
        return name;
    }

    public int getLockState() {
        return lockState;
    }

    public String getSession() {
        return session;
    }

    public String getCommands() {
        return commands;
    }

    /**
     * Hands the commands to the connected lock, which unlocks on any commands and reports an error
     * on none.
     */
    public void sendCommands(String commands) {
        this.commands = commands;
        if (commands.isEmpty()) {
            service.listener.onError(this, ERROR_INVALID_COMMANDS, "No commands for the lock");
        } else {
            service.listener.onNokeUnlocked(this);
        }
    }
}
