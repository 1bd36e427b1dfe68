/*
 * Stand-in for the Aliyun SLS log producer's LogProducerException
 * (solvevia.aliyun.sls.android.producer).
 */
package solvevia.aliyun.sls.android.producer;

public class LogProducerException extends Exception {
    public LogProducerException(String message) {
        super(message);
    }
}
