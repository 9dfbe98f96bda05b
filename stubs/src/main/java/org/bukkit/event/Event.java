// Stands in for the Paper server API: the base of every event that the plugin manager calls.
package org.bukkit.event;

public abstract class Event {
}
