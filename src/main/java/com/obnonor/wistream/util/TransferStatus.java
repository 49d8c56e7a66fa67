/*
 * Names three states of a transfer: complete, in transmission and failed.
 */
package com.obnonor.wistream.util;

public enum TransferStatus {
    Complete, Transmission, Failure
}
