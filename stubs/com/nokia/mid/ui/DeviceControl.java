package com.nokia.mid.ui;

/**
 * Stand-in for the phone's Nokia UI vibra control, which no registry serves. It has the one member
 * the game calls and reports each call on standard output instead of shaking a device.
 */
public class DeviceControl
{
    public static void startVibra(int frequency, long duration)
    {
        // No range check here, unlike Nokia's, which rejects out-of-range frequency or duration.
        System.out.println("vibra " + frequency + " for " + duration + " ms");
    }
}
