/*
 * Lifecycle states for an NFC task: pending, running, finished.
 */
package com.payu.nfc.tasks.base

enum class NfcTaskStatus { PENDING, RUNNING, FINISHED }
