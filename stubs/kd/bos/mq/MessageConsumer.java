/* Stand-in for the host platform's MQ consumer: receives one message at a time. */
package kd.bos.mq;

public interface MessageConsumer {

    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
