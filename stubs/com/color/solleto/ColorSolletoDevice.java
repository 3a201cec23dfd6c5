package com.color.solleto;

/**
 * Stand-in for the older vendor framework's nearby-share device (outside code, can't be had). Only
 * the type is used: callers compare and print it through Object's members.
 */
public class ColorSolletoDevice {
}
