/*
 * Keeps the latest reading for one scanned lock: voltage, RSSI, lock state, raw advertisement
 * bytes and vendor, plus either a NokeDevice or a BluetoothDevice, depending on which constructor
 * built it. The vendor string decides which device field getDeviceMac and getSerialNumber read, so
 * a "noke" record needs a NokeDevice and any other vendor needs a BluetoothDevice. Each update
 * overwrites the reading and one device field.
 */
package BLEScanner;

import android.bluetooth.BluetoothDevice;

import com.noke.nokemobilelibrary.NokeDevice;

public class ScanRecord
{
    private int voltage;
    /**
     * Only one of noke and device is set by a constructor; the other stays null until the matching
     * update overload is called.
     */
    private NokeDevice noke;
    private BluetoothDevice device;
    private byte[] scanRecord;
    private boolean locked;
    private int RSSI;
    private String vendor;

    public ScanRecord(BluetoothDevice device, boolean locked, int voltage, int RSSI, byte[] scanRecord, String vendor)
    {
        this.voltage = voltage;
        this.device = device;
        this.scanRecord = scanRecord;
        this.locked = locked;
        this.RSSI = RSSI;
        this.vendor = vendor;
    }

    public ScanRecord(NokeDevice noke, boolean locked, int voltage, int RSSI, byte[] scanRecord, String vendor)
    {
        this.voltage = voltage;
        this.noke = noke;
        this.scanRecord = scanRecord;
        this.locked = locked;
        this.RSSI = RSSI;
        this.vendor = vendor;
    }

    public BluetoothDevice getDevice()
    {
        return device;
    }

    public NokeDevice getNokeDevice()
    {
        return noke;
    }

    public String getDeviceMac()
    {
        // The comparison ignores case, so "Noke" and "NOKE" also read the NokeDevice; every other
        // vendor string reads the BluetoothDevice.
        if(vendor.equalsIgnoreCase("noke"))
        {
            return noke.getMac();
        }
        else
        {
            return device.getAddress();
        }
    }

    public int getVoltage()
    {
        return voltage;
    }

    public byte[] getScanRecord()
    {
        return scanRecord;
    }

    public boolean isLocked()
    {
        return locked;
    }

    public int getRSSI()
    {
        return RSSI;
    }

    public String getSerialNumber()
    {
        if(vendor.equalsIgnoreCase("noke"))
        {
            return noke.getSerial();
        }
        else
        {
            // For vendors other than Noke the serial number is the Bluetooth name, the same value
            // BLEScannerModule sends as "macAddress" for AXA.
            return device.getName();
        }
    }

    /**
     * The vendor is replaced too, which changes the device field the getters read later; the noke
     * field is left as it was.
     */
    public void update(BluetoothDevice device, int voltage, byte[] scanRecord, boolean locked, int RSSI, String vendor)
    {
        this.voltage = voltage;
        this.scanRecord = scanRecord;
        this.locked = locked;
        this.RSSI = RSSI;
        this.vendor = vendor;
        this.device = device;
    }

    public void update(NokeDevice device, int voltage, byte[] scanRecord, boolean locked, int RSSI, String vendor)
    {
        this.voltage = voltage;
        this.scanRecord = scanRecord;
        this.locked = locked;
        this.RSSI = RSSI;
        this.vendor = vendor;
        this.noke = device;
    }
}
