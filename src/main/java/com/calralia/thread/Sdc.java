package com.calralia.thread;

/**
 * Session data handed to ManagementContext.onCheckSessiond; it carries nothing of its own.
 */
public class Sdc {
}
