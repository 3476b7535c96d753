package com.dallevex.tom.ieltsking;

/**
 * The type of VisualRecording's field "is". The network check itself is
 * VisualRecording.IsNetworkAvailable().
 */
public class IsNetworkAvailable
{
}
