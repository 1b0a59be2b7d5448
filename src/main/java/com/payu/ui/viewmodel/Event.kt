package com.payu.ui.viewmodel

/** A value that is handled once: [contentIfNotHandled] gives it the first time, then null. */
class Event<T>(private val content: T) {
    private var handled = false

    val contentIfNotHandled: T?
        get() = if (handled) null else content.also { handled = true }
}
