/*
 * Drives a Bluetooth LE link to one camera: it connects over GATT, turns on notifications for the
 * read characteristic, and then runs the single pending action chosen with setAction as a framed,
 * checksummed request. Outgoing messages are cut by packet() into packets of at most twelve data
 * bytes that share one queue, and each non-ACK packet must be acknowledged by the camera before
 * the next is written. Incoming notifications go through handlePacket, which acknowledges each
 * data packet, reassembles multi-packet messages and hands complete ones to parseMessage, whose
 * results reach the optional BFBluetoothServiceCallback. Callers set the device, the Wi-Fi details
 * for WIFI_SET, and the action before connectGatt, because the action runs as soon as the
 * notification descriptor is written.
 */
package co.lordaren.butterfleye;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Manages all the communication with deivces over BLE
 */
class BLEConnection {

    /**
     * Service holding both characteristics; packets are written to uuid_write and arrive as
     * notifications on uuid_read.
     */
    private final UUID uuid_service = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    private final UUID uuid_write = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    private final UUID uuid_read = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    /**
     * Client characteristic configuration descriptor of the read characteristic; writing the
     * enable-notification value to it is what makes the camera push packets.
     */
    private final UUID uuid_descriptor = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    private BFBluetoothServiceCallback mCallback;
    private Context mContext;
    private BluetoothDevice mDevice;
    private BluetoothGatt mGatt;
    private Handler mHandler;
    /**
     * Packets waiting to be written, oldest first; sendFromOutboundQueue only ever writes index 0.
     */
    private ArrayList<OutboundMessage> mOutboundQueue = new ArrayList<>();
    /**
     * Sequence number stamped on the next packet built; mSeqNumInc defers each increment until
     * packet() builds the following packet, so every queued packet gets its own number.
     */
    private short mSeqNum = 1;
    private boolean mSeqNumInc = false;
    /**
     * The one written packet still waiting for the camera's ACK; while it is non-null nothing else
     * leaves the queue.
     */
    private OutboundMessage mMessageToBeAcked;
    /**
     * Set only after the descriptor write succeeds and cleared on any disconnect.
     */
    private boolean mServiceAvailable = false;
    private BFBluetoothManagerService.BLEAction mAction = BFBluetoothManagerService.BLEAction.NONE;
    /**
     * Collects the data of a multi-packet incoming message until the packet whose index equals the
     * count arrives.
     */
    private ByteArrayOutputStream mReadBuffer = new ByteArrayOutputStream();
    private BFWifi mWifi;
    private String mCameraId;
    /**
     * Consecutive reconnect attempts made after status 133.
     */
    private int retryCount = 0;

    /**
     * Status byte carried after the two-byte sequence number in an ACK payload.
     */
    private enum MessageACK {
        OK (0),
        FAILED (1);

        private final byte value;
        MessageACK(int value) {
            this.value = (byte)value;
        }
    }

    /**
     * Type byte codes. Each camera reply code is its request code plus 128 (11 and 139, 2 and
     * 130), and the int is narrowed to a byte, so 238 is stored as -18 and matches the 0xEE byte
     * read from a packet.
     */
    private enum MessageType {
        UNKNOWN (0),
        ACK (238),

        AC_Identify (11),
        CA_Identify (139),

        AC_CLOUDURL(9),
        CA_CLOUDURL(137),

        AC_GETWIFILIST(2),
        CA_WIFILIST(130),

        AC_SETWIFI(3),
        CA_SETWIFICONFIRM(131),

        AC_GETWIFISTATE (15),
        CA_WIFISTATE (143);

        /**
         * Keyed by the narrowed byte, so a lookup uses exactly the byte read from a packet.
         */
        private static Map<Byte, MessageType> map = new HashMap<>();
        private final byte value;

        private MessageType(int value) {
            this.value = (byte)value;
        }

        static {
            for (MessageType type : MessageType.values()) {
                map.put(type.value, type);
            }
        }

        /**
         * Overloads the enum's valueOf(String); an unmapped byte gives UNKNOWN instead of null.
         */
        public static MessageType valueOf(byte type) {
            return (map.get(type) == null) ? UNKNOWN : map.get(type);
        }
    }

    /**
     * One framed packet, not a whole message; msgType decides whether it has to be acknowledged
     * before the queue moves on.
     */
    private class OutboundMessage {
        MessageType msgType;
        int seqNum;
        byte[] data;

        OutboundMessage(byte[] data, int seqNum, MessageType msgType) {
            this.data = data;
            this.seqNum = seqNum;
            this.msgType = msgType;
        }
    }

    BLEConnection(Context context, String cameraId) {
        mContext = context;
        mCameraId = cameraId;
        // Main-looper handler, used to post the delayed reconnects.
        mHandler = new Handler(mContext.getMainLooper());
    }

    void setCallback(@Nullable BFBluetoothServiceCallback callback) {
        mCallback = callback;
    }

    /**
     * Sets the Bluetooth device object that is used to connect with remote device
     * @param device a {@link BluetoothDevice} object
     */
    void setDevice(BluetoothDevice device) {
        mDevice = device;
    }

    /**
     * Sets the wifi information
     * @param wifi a {@link BFWifi} object
     */
    void setWifi(BFWifi wifi) {
        mWifi = wifi;
    }

    /**
     * Checks if a device is found over BLE scanner
     * @return true if a device is detected
     */
    boolean isDeviceDetected() {
        return mDevice != null;
    }

    /**
     * Starts GATT connection to GATT server of the set device. Results are delivered to
     * the internal {@link BluetoothGattCallback}.
     */
    void connectGatt() {
        // Requires setDevice to have been called. From API 23 the LE transport is requested
        // explicitly; autoConnect is false, so this is a direct connect.
        if (Build.VERSION.SDK_INT >= 23) {
            mGatt = mDevice.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            mGatt = mDevice.connectGatt(mContext, false, mGattCallback);
        }
    }

    /**
     * Indicates whether the communication channel is available. It returns {@code true} after GATT
     * service is connected. After that, message sending and notification listening are available.
     * @return {@code true} if service is available.
     */
    boolean getServiceAvailability() {
        return mServiceAvailable;
    }

    /**
     * Sets the flag that indicates which action is going to be excecuted
     * @param action an {@link co.lordaren.butterfleye.BFBluetoothManagerService.BLEAction} object
     */
    void setAction(BFBluetoothManagerService.BLEAction action) {
        mAction = action;
    }

    /**
     * Executes sending command based on the thread flag
     */
    void executeAction() {
        // Every sending branch first empties the queue and forgets the unacknowledged packet, so a
        // new command abandons any unsent packets of the previous one.
        switch (mAction) {
            case IDENTIFY:
                // This is used to figure out if communication is working.
                resetOutboundQueue();
                // If the service is not ready the action is only logged, and since mAction is
                // reset to NONE after the switch it is lost and must be set again.
                if (mServiceAvailable) {
                    sendMessage(MessageType.AC_Identify.value, new byte[0]);
                }else {
                    Log.v("BLEConnection", "Gatt Service not ready.");
                }
                break;

            case WIFI_QUERY:
                // Commands to search for available wifis
                resetOutboundQueue();
                if (mServiceAvailable) {
                    sendMessage(MessageType.AC_GETWIFILIST.value, new byte[0]);
                } else {
                    Log.v("BLEConnection", "Gatt Service not ready.");
                }
                break;

            case WIFI_SET:
                // Commands to pair wifi to network
                resetOutboundQueue();
                if (mServiceAvailable) {
                    sendWifi();
                } else {
                    Log.v("BLEConnection", "Gatt Service not ready.");
                }
                break;

            case CLOUD_URL_SET:
                // Commands to set cloud url in camera
                resetOutboundQueue();
                if (mServiceAvailable) {
                    setCloudURL();
                } else {
                    Log.v("BLEConnection", "Gatt Service not ready.");
                }
                break;

            case WIFI_CHECK:
                // Commands to check if the camera has wifi network.
                resetOutboundQueue();
                if (mServiceAvailable) {
                    sendMessage(MessageType.AC_GETWIFISTATE.value, new byte[0]);
                } else {
                    Log.v("BLEConnection", "Gatt Service not ready.");
                }
                break;

            case UNREGISTER:
                // drops the callback so no further results are delivered
                mCallback = null;
                break;

            default:
                break;
        }
        // reset the thread flag
        mAction = BFBluetoothManagerService.BLEAction.NONE;
    }

    /**
     * Both parts are cleared: emptying only the queue would leave mMessageToBeAcked set and block
     * every later send.
     */
    private void resetOutboundQueue() {
        mMessageToBeAcked = null;
        mOutboundQueue.clear();
    }

    /**
     * Setup runs as a chain of callbacks: connected, services discovered, descriptor written, then
     * the pending action; each notification is passed to handlePacket.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.e("BLEConnection", "Status: " + status);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.v("BLEConnection","Connected");
                // The result arrives in onServicesDiscovered.
                gatt.discoverServices();
            } else {
                Log.v("BLEConnection","Disconnected");
                // Availability drops on every disconnect, so executeAction will not send again
                // until the setup chain completes.
                mServiceAvailable = false;
                // Status 133 triggers up to three reconnects, 1 s apart, on the main looper, each
                // with a new GATT object once the failed one is closed. Any other disconnect, or a
                // fourth 133, closes the GATT object and resets the counter.
                if (status == 133 && retryCount < 3){
                    gatt.close();
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            connectGatt();
                            retryCount++;
                        }
                    }, 1000);
                } else {
                    retryCount = 0;
                    gatt.close();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                for(BluetoothGattService gattService : gatt.getServices()) {
                    Log.v("BLEConnection", "Service detected: " + gattService.getUuid().toString());
                }
                // Requires the camera to expose uuid_service with uuid_read; the local
                // notification flag alone does not make the peer send, so the descriptor is
                // written too.
                BluetoothGattCharacteristic readCh = gatt.getService(uuid_service).getCharacteristic(uuid_read);
                gatt.setCharacteristicNotification(readCh, true);
                BluetoothGattDescriptor descriptor = readCh.getDescriptor(uuid_descriptor);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Packets can only be exchanged from here on; the action set before connectGatt
                // runs now.
                mServiceAvailable = true;
                Log.v("BLEConnection","Gatt Service ready.");
                executeAction();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.v("BLEConnection","Changed characteristic uuid: "+characteristic.getUuid().toString());
            // Each notification carries one packet in the framing built by packet().
            byte[] data = characteristic.getValue();
            printByteArray(data, "Changed value: ");
            handlePacket(data);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Only logs; queue flow depends on the camera's ACK packets, not on this callback.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                printByteArray(characteristic.getValue(), "Value wrote: ");
            }
        }
    };

    /**
     * Writes at most one packet per call and returns early if the queue is empty or a packet still
     * awaits its ACK. ACK packets are written and dropped without waiting; any other packet
     * becomes mMessageToBeAcked until handlePacket sees the matching ACK.
     */
    private void sendFromOutboundQueue () {
        if (mOutboundQueue == null || mOutboundQueue.size() == 0) {
            Log.v("BLEConnection", "Outbound message queue is empty");
            return;
        }
        if (mMessageToBeAcked != null) {
            Log.v("BLEConnection", "Last message is sent but not acknowledged");
            return;
        }
        OutboundMessage obm = mOutboundQueue.get(0);
        byte[] pkt = obm.data;
        printByteArray(obm.data, "pktdata to send: ");
        // Needs the GATT connection from connectGatt with uuid_service present.
        BluetoothGattCharacteristic txCh = mGatt.getService(uuid_service).getCharacteristic(uuid_write);
        txCh.setValue(pkt);
        mGatt.writeCharacteristic(txCh);
        if (obm.msgType != MessageType.ACK) {
            mMessageToBeAcked = obm;
        }
        mOutboundQueue.remove(0);
    }

    // Shortcut of sending message.
    private void sendMessage(byte msgType, byte[] message) {
        // The first pass, with no callback, only counts packets so the second pass can put the
        // total into every header. A 25-byte payload counts 3 (12, 12 and 1 bytes); an empty
        // payload still gives one packet with no data.
        short pktCount = 0;
        pktCount = packet(msgType, pktCount, (short) 1, message, null);
        packet(msgType, pktCount, (short) 1, message, mSendToMessageQueue);
    }

    private interface SendToMessageQueue {
        void send(OutboundMessage obm);
    }

    /**
     * Queues one packet and writes it straight away only if the queue was empty before; otherwise
     * the ACK handler drains it. Setting mSeqNumInc makes the next packet() call take a fresh
     * sequence number.
     */
    private SendToMessageQueue mSendToMessageQueue = new SendToMessageQueue() {
        @Override
        public void send(OutboundMessage obm) {
            byte[] pkt = obm.data;
            printByteArray(pkt, "pktdata queued: ");
            mOutboundQueue.add(obm);
            if (mOutboundQueue.size() == 1) {
                sendFromOutboundQueue();
            }
            mSeqNumInc = true;
        }
    };

    /**
     * Replies to a received packet with its sequence number as two big-endian bytes plus a status
     * byte, sent as an ordinary ACK message through the queue.
     */
    private void sendMessageForSeqNum(short seqNum, MessageACK stat) {
        ByteArrayOutputStream output = new ByteArrayOutputStream( );
        try {
            output.write(shortToByteArray(seqNum));
            output.write(stat.value);
        } catch (IOException e) {
            e.printStackTrace();
        }
        sendMessage(MessageType.ACK.value, output.toByteArray());
    }

    /**
     * Layout: sequence number, packet count and packet index as big-endian shorts, a type byte, up
     * to twelve data bytes and a CRC8 over type and data. ACKs are handled first without a
     * checksum check; every other packet is answered OK or FAILED under its own sequence number.
     */
    private void handlePacket(byte[] data) {

        // Seven bytes is the header alone, so anything shorter cannot be read.
        if (data == null || data.length < 7) {
            printByteArray(data, "Invalid packet: ");
            return;
        }
        short seq = bytesToShort(new byte[] {data[0], data[1]});
        short pktcnt = bytesToShort(new byte[] {data[2], data[3]});
        short pktidx = bytesToShort(new byte[] {data[4], data[5]});
        byte msgType = data[6];  // keep data as byte first

        Log.v("BLEConnection", "Received pktdata header - "
                + "\n seq: " + seq
                + "\n pktcnt: " + pktcnt
                + "\n pktidx: " + pktidx
                + "\n msgType: " + MessageType.valueOf(msgType));

        if (msgType == MessageType.ACK.value) {
            // An ACK must carry at least the two-byte sequence number it acknowledges.
            if (data.length < 9) {
                printByteArray(data, "Invalid packet: ");
                return;
            }
            short seqNum = bytesToShort(new byte[] {data[7], data[8]});
            // An ACK for any other sequence number, or one arriving while nothing is awaited, is
            // ignored.
            if (mMessageToBeAcked == null || seqNum != mMessageToBeAcked.seqNum) {
                return;
            }
            Log.v("BLEConnection", "Acknowledge message " + seqNum);
            mMessageToBeAcked = null;
            sendFromOutboundQueue();
        } else {
            if (pktidx == 1) { // First packet of a message starts a new buffer
                mReadBuffer.reset();
            }
            /* Check Checksum */
            byte crc = data[data.length-1];
            // Covers the type byte through the last data byte, the same bytes packet() checksums;
            // in an 8-byte packet that is the type byte alone.
            byte crc_ = CRC8(Arrays.copyOfRange(data,6, data.length - 1));

            if (crc != crc_) {
                Log.e("BLEConnection","Checksum failed, crc: " + crc + " crc_: " + crc_);
                printByteArray(data, "Data received: ");
                // The buffered part of the message is dropped and this packet's data is not kept.
                sendMessageForSeqNum(seq, MessageACK.FAILED);
                mReadBuffer.reset();
                return;
            } else {
                sendMessageForSeqNum(seq, MessageACK.OK);
            }
            try {
                mReadBuffer.write(Arrays.copyOfRange(data, 7, data.length - 1)); // seq:2 pktcnt:2 pktidx:2 msgType:1 data:variable crc:1
            } catch (IOException e) {
                e.printStackTrace();
            }

            /* Parse the packet only if it's fully composed */
            if (pktcnt == pktidx)  {
                // Indexes start at 1, so index equal to count marks the last packet: with count 3,
                // packets 1 to 3 append and only packet 3 triggers parsing.
                byte[] message = mReadBuffer.toByteArray();
                if (message == null || message.length == 0) {
                    Log.v("BLEConnection", "Empty message content");
                    message =  new byte[0];
                }
                MessageType msgTypeEn = MessageType.valueOf(msgType);
                parseMessage(msgTypeEn, message);
            }
        }
    }

    /**
     * Frames message recursively: each call takes up to 12 bytes, which with the 7-byte header and
     * CRC keeps a packet within 20 bytes, passes it to callback if given, and recurses with the
     * rest at pktidx + 1. It returns the packet count: the call that finds no data left returns
     * pktidx - 1, except for an empty message, which still makes one packet and returns 1. For 25
     * bytes, calls 1 to 3 take 12, 12 and 1 bytes and call 4 returns 3.
     */
    private short packet(byte msgType, short pktcnt, short pktidx, byte[] message, @Nullable SendToMessageQueue callback) {
        byte[] buffer;
        int len = message.length;
        if (len > 12){
            len = 12;
        }
        buffer = Arrays.copyOfRange(message,0, len);
        // A pending increment is applied here, so consecutive packets are numbered N, N+1 and so
        // on, and the empty terminating call consumes one as well; the counting pass never sets
        // mSeqNumInc.
        if (mSeqNumInc) {
            mSeqNum++;
            mSeqNumInc = false;
        }
        ByteArrayOutputStream packetStream = new ByteArrayOutputStream();
        ByteArrayOutputStream checksumStream = new ByteArrayOutputStream();
        try {
            packetStream.write(shortToByteArray(mSeqNum));
            packetStream.write(shortToByteArray(pktcnt));
            packetStream.write(shortToByteArray(pktidx));
            packetStream.write(msgType);
            packetStream.write(buffer);
            /* Checksum dedicated ByteArrayOutputStream */
            checksumStream.write(msgType);
            checksumStream.write(buffer);
            /* Add Checksum */
            packetStream.write(CRC8(checksumStream.toByteArray()));
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] pkt = packetStream.toByteArray();

        if (pkt.length > 20) Log.e("BLEConnection", "package data oversize! " + pkt.length);

        // No data left: with pktidx 1 the message was empty and this header-only packet is its
        // only packet.
        if (buffer.length == 0){
            if (pktidx == 1) {
                if (callback != null) {
                    callback.send(new OutboundMessage(pkt, mSeqNum, MessageType.valueOf(msgType)));
                }
                return pktidx;
            } else {
                return (short) (pktidx -1);
            }
        }else {
            if (callback != null) {
                callback.send(new OutboundMessage(pkt, mSeqNum, MessageType.valueOf(msgType)));
            }
            return packet(msgType , pktcnt, (short)(pktidx + 1), Arrays.copyOfRange(message,len, message.length), callback);
        }
    }

    /**
     * Results reach mCallback only if it is still set, since parseWifiList clears it; UNKNOWN and
     * CA_Identify are only logged.
     */
    private void parseMessage(MessageType msgType, byte[] message) {
        printByteArray(message, "Bytes to be parsed: ");
        switch (msgType) {
            case UNKNOWN:
                Log.v("BLEConnection", "Unknown message type received");
                break;
            case CA_Identify:
                Log.v("BLEConnection", "Camera response: 'Identify' commend received");
                break;
            case CA_WIFILIST:
                parseWifiList(message);
                break;
            case CA_SETWIFICONFIRM:
                if (mCallback != null) mCallback.onWifiSet();
                Log.v("BLEConnection", "Camera response: 'Set Wifi' commend received");
                break;
            case CA_CLOUDURL:
                Log.v("BLEConnection", "Camera response: 'Set Cloud URL' commend received");
                if (mCallback != null) mCallback.onCameraURLSet();
                break;
            case CA_WIFISTATE:
                parseWifiState(message);
                break;

            default: break;
        }
    }

    /**
     * Layout: a count byte, then per network a length byte, that many UTF-8 SSID bytes and three
     * bytes passed to BFWifi in order. The count is a signed byte, so a value above 127 is
     * negative and gives an empty list. Parsing stops at the first entry that would run past the
     * end and keeps the earlier ones.
     */
    private void parseWifiList(byte[] message) {
        if (message.length == 0) {
            Log.v("BLEConnection", "Empty wifi list received");
            return;
        }
        byte count = message[0];
        int idx = 1;
        int counter = 0;
        String ssid;
        ArrayList<BFWifi> wifis = new ArrayList<>();
        while (counter < count) {
            if (idx >= message.length) {
                Log.e("BLEConnection", "Wifi list truncated");
                break;
            }
            int length = message[idx] & 0xFF;
            // Example: with idx 1 and length 4 the entry spans bytes 1 to 8, so message must hold
            // at least 9 bytes.
            if (idx + 1 + length + 3 > message.length) {
                Log.e("BLEConnection", "Wifi list truncated");
                break;
            }
            try {
                ssid = new String(Arrays.copyOfRange(message, idx + 1, idx + 1 + length), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                ssid = "";
            }
            idx += 1 + length;
            wifis.add(new BFWifi(ssid, message[idx], message[idx + 1], message[idx + 2]));
            idx += 3;
            counter++;
        }
        // The callback is cleared after delivery, so later results are not delivered until
        // setCallback is called again; with no callback the list is discarded.
        if (mCallback != null) {
            mCallback.onWifiListReceived(wifis);
            mCallback = null;
        }
    }

    private void setCloudURL() {
        SharedPreferences sharedPref = mContext.getSharedPreferences("app_url", Context.MODE_PRIVATE);
        String caliNiceURL = sharedPref.getString("app_url", mContext.getString(R.string.api_base_url));
        caliNiceURL = caliNiceURL.replace("https://","");
        caliNiceURL = caliNiceURL.replace("http://","");
        caliNiceURL = caliNiceURL.replace(":5000/", "");
        byte[] url = caliNiceURL.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            output.write((byte)url.length);
            output.write(url);
        } catch (IOException e) {
            e.printStackTrace();
        }
        sendMessage(MessageType.AC_CLOUDURL.value, output.toByteArray());
    }

    /**
     * Payload: SSID length and bytes, password length and bytes, a length byte of 1, the security
     * type byte and a trailing 0. A 4-byte SSID and 8-byte password give 17 bytes, sent as two
     * packets of 12 and 5. Lengths are narrowed to a byte.
     */
    private void sendWifi() {
        if (mWifi == null) {
            Log.v("BLEConnection", "Null wifi object.");
            return;
        }
        byte[] ssid = mWifi.getSSID().getBytes(StandardCharsets.UTF_8);
        byte[] password = mWifi.getPassword().getBytes(StandardCharsets.UTF_8);
        byte[] sectype = new byte[] {(byte)mWifi.getSectype()};
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            output.write((byte)ssid.length);
            output.write(ssid);
            output.write((byte)password.length);
            output.write(password);
            output.write((byte)sectype.length);
            output.write(sectype);
            output.write((byte)0);
        } catch (IOException e) {
            e.printStackTrace();
        }
        sendMessage(MessageType.AC_SETWIFI.value, output.toByteArray());
    }

    /**
     * Only the first byte is reported; any further bytes are ignored.
     */
    private void parseWifiState(byte[] message) {
        if (message.length == 0) {
            Log.v("BLEConnection", "Empty wifi state received");
            return;
        }
        if (mCallback != null) mCallback.onWifiStateReceived(message[0]);
    }

    /**
     * Big-endian: 0x0102 becomes {0x01, 0x02}, the order bytesToShort reads back.
     */
    private byte[] shortToByteArray(short value) {
        byte[] ret = new byte[2];
        ret[0] = (byte) ((value & 0xff00) >>> 8 & 0xff);
        ret[1] = (byte) (value & 0xff);
        return ret;
    }

    private short bytesToShort(byte[] bytes) {
        // Any length other than 2 logs and returns 0.
        if (bytes == null || bytes.length != 2)   {
            Log.e("BLEConnection", "bytesToShort() only takes byte array with length of 2");
            return 0;
        }
        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.put(bytes[0]);
        bb.put(bytes[1]);
        return bb.getShort(0);
    }

    /**
     * Bitwise CRC-8 starting from 0 and taking each byte from its lowest bit: when the crc's low
     * bit differs from the data bit, the right-shifted crc is XORed with 0x8D. For the byte 0x01
     * the first step turns 0 into 0x8D. Null or empty input returns -1 (0xFF) without looping.
     */
    private byte CRC8(byte[] data) {
        byte crc = (byte) 0x00;
        byte _crc = (byte) 0x00;
        byte polynomial = (byte) 0x8d; // equivalent to '1000 1101'
        if (data == null || data.length == 0) return -1;
        for (byte datum : data) {
            byte _data = datum;
            for (int j = 0; j < 8; j = (byte) (j + 1)) {
                _crc = (byte) ((crc ^ _data) & (byte) 0x01);
                // Masking to 0xFF first makes the shift logical; shifting the sign-extended byte
                // would carry ones into the top bit.
                crc = (byte) ((crc & 0xFF) >>> 1);
                if (_crc != 0) {
                    // use ^= operator on byte is not a good practice. has to convert to int
                    // convert crc to unsigned int volume
                    int crc_int =  (crc) & 0xFF;
                    crc = (byte) (crc_int ^ polynomial);
                    // byte result is -115 but it acts as 141. correct.
                }
                _data = (byte) ((_data & 0xFF) >>> 1);
            }
        }
        return crc;
    }

    /**
     * Logs each byte as two lowercase hex digits and a space; a null array logs the tag alone.
     */
    private void printByteArray(byte[] value, String tag) {
        String string = "";
        if (value != null) {
            for (byte data : value) {
                string += String.format("%02x", data) + " ";
            }
        }
        Log.v("BLEConnection", tag + string);
    }

    private void printByte(byte data, String tag) {
        // Zero-padded 8-bit binary, so 5 logs as 00000101.
        String bynary = String.format("%8s", Integer.toBinaryString(data & 0xFF)).replace(' ', '0');
        Log.v("BLEConnection", tag + bynary);
    }

}
