package com.obnerex.community.activity

/**
 * The server choices of the sandbox switcher; the picker shows their names.
 */
enum class Label {
    Production, Sandbox, Custom
}
