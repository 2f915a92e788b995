// Stand-in for the MQTT Android service library's QoS enum, which no registry here serves.
// Declared in level order: a caller uses ordinal() as the numeric MQTT QoS.
package info.mqtt.android.service;

public enum QoS {
    AtMostOnce,
    AtLeastOnce,
    ExactlyOnce
}
