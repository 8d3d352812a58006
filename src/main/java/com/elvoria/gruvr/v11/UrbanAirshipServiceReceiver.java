package com.elvoria.gruvr.v11;

/**
 * Receiver of the app's former Urban Airship push service; MainActivity keeps a field of this type.
 */
public class UrbanAirshipServiceReceiver {
}
