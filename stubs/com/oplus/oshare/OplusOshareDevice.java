package com.oplus.oshare;

/**
 * Stand-in for the vendor framework's nearby-share device (outside code, can't be had). Only the
 * type is used: callers compare and print it through Object's members.
 */
public class OplusOshareDevice {
}
