/*
 * Immutable pair of topic and payload, passed through publish and its callbacks.
 */
package com.quaralia.mqtt;

/**
 * 一条MQTT消息：主题和内容
 */
public class TopicMessage {
	public final String topic;
	public final String payload;

	public TopicMessage(String topic, String payload) {
		this.topic = topic;
		this.payload = payload;
	}
}
