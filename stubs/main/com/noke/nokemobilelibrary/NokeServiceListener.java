// Stand-in for the Noke mobile library's listener: the callbacks its service makes to the app.
package com.noke.nokemobilelibrary;

public interface NokeServiceListener {
    void onNokeDiscovered(NokeDevice noke);

    void onNokeConnecting(NokeDevice noke);

    void onNokeConnected(NokeDevice noke);

    void onNokeSyncing(NokeDevice noke);

    void onNokeUnlocked(NokeDevice noke);

    void onNokeShutdown(NokeDevice noke, Boolean isLocked, Boolean didTimeout);

    void onNokeDisconnected(NokeDevice noke);

    void onDataUploaded(int result, String message);

    void onBluetoothStatusChanged(int bluetoothStatus);

    void onError(NokeDevice noke, int error, String message);
}
