/* Stand-in for the host platform's MQ acknowledger: a consumer confirms a message by its id. */
package kd.bos.mq;

public interface MessageAcker {

    void ack(String messageId);
}
