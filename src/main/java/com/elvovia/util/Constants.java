package com.elvovia.util;

/**
 * Shared constants of the base screens, which implement this interface.
 */
public interface Constants {
}
