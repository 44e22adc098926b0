/*
 * Stand-in for a camera over Bluetooth LE (the camera is a device, not had here). Under
 * Robolectric's Bluetooth shadows it advertises as the app scans for (name "butterfleye...", the
 * UART service UUID, its id in bytes 50-55 of the scan record) and answers the app's packets as a
 * camera would: an ACK for each packet, then the reply to each message, one packet at a time, with
 * the framing and CRC-8 that BLEConnection checks. Its answers come from what the app sent: the
 * Wi-Fi list it sees, the network and password it was given, the cloud URL, identify requests.
 */
package camera;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

public class StandInCamera {
    private static final UUID SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID WRITE = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID NOTIFY = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    private static final int ACK = 0xEE;
    private static final int MAX_PAYLOAD = 12;

    /** A Wi-Fi network the camera can see. */
    public static final class Network {
        final String ssid;
        final int signal;
        final int secType;
        final String password;

        public Network(String ssid, int signalDbm, int secType, String password) {
            this.ssid = ssid;
            this.signal = signalDbm;
            this.secType = secType;
            this.password = password;
        }
    }

    private final String mId;
    private final List<Network> mNetworks = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Deque<byte[]> mReplyPackets = new ArrayDeque<>();
    private final ByteArrayOutputStream mMessage = new ByteArrayOutputStream();
    private BluetoothGatt mGatt;
    private BluetoothGattCallback mApp;
    private BluetoothGattCharacteristic mNotify;
    private int mSeq = 1;
    private Network mJoined;
    private int mWifiState = -1;
    /** What the camera was told: the cloud host and how often it was asked to identify itself. */
    public String cloudUrl;
    public int identifyCount;

    /** A camera with this id ("0a:1b:2c:3d:4e:5f") that sees these networks. */
    public StandInCamera(String id, Network... networks) {
        mId = id;
        for (Network network : networks) mNetworks.add(network);
    }

    /** Starts advertising at this signal strength, near the phone when above -55 dBm. */
    public void advertise(int rssi) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("C0:FF:EE:" + mId.substring(9).toUpperCase());
        shadowOf(device).setName("butterfleye1");
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(scanRecord()), rssi, 0));
    }

    /** Flags, the UART service UUID, the name, and the id in the last six bytes of a manufacturer field. */
    private byte[] scanRecord() {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{0x02, 0x01, 0x06, 0x11, 0x07}, 0, 5);
        long msb = SERVICE.getMostSignificantBits(), lsb = SERVICE.getLeastSignificantBits();
        for (int i = 0; i < 8; i++) record.write((int) (lsb >>> (8 * i)));
        for (int i = 0; i < 8; i++) record.write((int) (msb >>> (8 * i)));
        record.write(new byte[]{0x09, (byte) 0xFF, 0, 0, 0, 0, 0, 0, 0, 0}, 0, 10);
        byte[] name = "butterfleye1".getBytes(StandardCharsets.US_ASCII);
        record.write(name.length + 1);
        record.write(0x09);
        record.write(name, 0, name.length);
        record.write(new byte[]{0x0A, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x00}, 0, 5);
        for (String part : mId.split(":")) record.write(Integer.parseInt(part, 16));
        record.write(new byte[6], 0, 6);
        return record.toByteArray();
    }

    private void connected(BluetoothGatt gatt) {
        mGatt = gatt;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        mNotify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        mNotify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(mNotify);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(mNotify);
        mApp = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                mApp.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                mApp.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                mApp.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                mApp.onCharacteristicWrite(g, c, status);
                final byte[] packet = c.getValue().clone();
                mHandler.post(() -> received(packet));
            }
        });
        mHandler.post(() -> mApp.onConnectionStateChange(mGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    /** One packet from the app: an ACK lets the next reply packet go; data is acked, then answered when whole. */
    private void received(byte[] packet) {
        int type = packet[6] & 0xFF;
        if (type == ACK) {
            if (!mReplyPackets.isEmpty()) send(mReplyPackets.poll());
            return;
        }
        int count = ((packet[2] & 0xFF) << 8) | (packet[3] & 0xFF);
        int index = ((packet[4] & 0xFF) << 8) | (packet[5] & 0xFF);
        send(packet(ACK, new byte[]{packet[0], packet[1], 0}, 1, 1));
        if (index == 1) mMessage.reset();
        mMessage.write(packet, 7, packet.length - 8);
        if (index == count) {
            byte[] reply = answer(type, mMessage.toByteArray());
            if (reply != null) {
                int packets = Math.max(1, (reply.length + MAX_PAYLOAD - 1) / MAX_PAYLOAD);
                for (int i = 0; i < packets; i++) {
                    int from = i * MAX_PAYLOAD;
                    byte[] part = new byte[Math.min(MAX_PAYLOAD, reply.length - from)];
                    System.arraycopy(reply, from, part, 0, part.length);
                    mReplyPackets.add(packet(type | 0x80, part, packets, i + 1));
                }
                send(mReplyPackets.poll());
            }
        }
    }

    /** The reply payload to a whole message, or null for a message the camera does not answer. */
    private byte[] answer(int type, byte[] message) {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        switch (type) {
            case 0x02: // Wi-Fi list: count, then length, name, signal, state (2 = joined), security
                reply.write(mNetworks.size());
                for (Network n : mNetworks) {
                    byte[] ssid = n.ssid.getBytes(StandardCharsets.UTF_8);
                    reply.write(ssid.length);
                    reply.write(ssid, 0, ssid.length);
                    reply.write(n.signal);
                    reply.write(n == mJoined && mWifiState == 1 ? 2 : 0);
                    reply.write(n.secType);
                }
                return reply.toByteArray();
            case 0x03: { // set Wi-Fi: ssid length, ssid, password length, password, 1, security, 0
                int ssidLength = message[0] & 0xFF;
                String ssid = new String(message, 1, ssidLength, StandardCharsets.UTF_8);
                int passwordLength = message[1 + ssidLength] & 0xFF;
                String password = new String(message, 2 + ssidLength, passwordLength, StandardCharsets.UTF_8);
                mJoined = null;
                mWifiState = 3;
                for (Network n : mNetworks) {
                    if (!n.ssid.equals(ssid)) continue;
                    mJoined = n;
                    mWifiState = n.secType != 0 && !n.password.equals(password) ? 3 : n.signal < -85 ? 2 : 1;
                }
                return new byte[0];
            }
            case 0x09: // cloud URL: length, host
                cloudUrl = new String(message, 1, message[0] & 0xFF, StandardCharsets.UTF_8);
                return new byte[0];
            case 0x0B:
                identifyCount++;
                return new byte[0];
            case 0x0F: // Wi-Fi state: connecting until a network was set
                return new byte[]{(byte) Math.max(0, mWifiState)};
            default:
                return null;
        }
    }

    private byte[] packet(int type, byte[] payload, int count, int index) {
        byte[] packet = new byte[8 + payload.length];
        int seq = mSeq++;
        packet[0] = (byte) (seq >> 8);
        packet[1] = (byte) seq;
        packet[2] = (byte) (count >> 8);
        packet[3] = (byte) count;
        packet[4] = (byte) (index >> 8);
        packet[5] = (byte) index;
        packet[6] = (byte) type;
        System.arraycopy(payload, 0, packet, 7, payload.length);
        byte[] covered = new byte[payload.length + 1];
        covered[0] = (byte) type;
        System.arraycopy(payload, 0, covered, 1, payload.length);
        packet[packet.length - 1] = crc8(covered);
        return packet;
    }

    /** CRC-8, LSB first, polynomial 0x8D reflected, over the type and payload. */
    static byte crc8(byte[] data) {
        if (data.length == 0) return (byte) 0xFF;
        int crc = 0;
        for (byte value : data) {
            int b = value & 0xFF;
            for (int i = 0; i < 8; i++) {
                int mix = (crc ^ b) & 1;
                crc >>= 1;
                if (mix != 0) crc ^= 0x8D;
                b >>= 1;
            }
        }
        return (byte) crc;
    }

    private void send(final byte[] packet) {
        mHandler.post(() -> {
            mNotify.setValue(packet);
            mApp.onCharacteristicChanged(mGatt, mNotify);
        });
    }
}
