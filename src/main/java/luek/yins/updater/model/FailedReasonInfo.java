/*
 * Holds a pair of strings, a failure reason and extra info, both set by the constructor.
 */
package luek.yins.updater.model;

public class FailedReasonInfo {
    public String failedReason;
    public String info;

    public FailedReasonInfo(String failedReason,String info){
        this.failedReason=failedReason;
        this.info=info;
    }

    public String getFailedReason(){
        return failedReason;
    }
    public String getInfo(){
        return info;
    }
}
