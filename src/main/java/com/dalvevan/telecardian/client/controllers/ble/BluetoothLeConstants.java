/*
 * Holds the UUIDs of three GATT services, their characteristics and one descriptor as static
 * constants, parsed once when the class loads.
 */
package com.dalvevan.telecardian.client.controllers.ble;

import java.util.UUID;

/**
 * Definitions for GATT services, characteristics and descriptors
 */
public class BluetoothLeConstants {
    /**
     * Service UUIDs are public so code outside this package can refer to them; the UUIDs from here
     * on are package-private.
     */
    public static final UUID TELECARDIAN_SERVICE_UUID
            = UUID.fromString("7b1b0001-2f3a-bb6f-7b9e-2d8308a752ec");
    /**
     * UUID.fromString ignores hex case, so these uppercase strings give the same values as their
     * lowercase forms.
     */
    public static final UUID ISSC_SERVICE_UUID
            = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
    public static final UUID UART_SERVICE_UUID
            = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * This UUID differs from its service UUID only in the first group, and so do the two UART
     * characteristics.
     */
    static final UUID TELECARDIAN_WRITE_CHAR_UUID
            = UUID.fromString("7b1b0003-2f3a-bb6f-7b9e-2d8308a752ec");
    static final UUID ISSC_CHAR_1E4D_UUID
            = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
    static final UUID UART_TX_CHAR_UUID
            = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID CLIENT_CONFIG_DESCRIPTOR_UUID
            = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final UUID TELECARDIAN_CHAR_UUID
            = UUID.fromString("7b1b0002-2f3a-bb6f-7b9e-2d8308a752ec");
    static final UUID ISSC_CHAR_8841_UUID
            = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
    static final UUID UART_RX_CHAR_UUID
            = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
}
