/*
 * Groups failure records under an id, built from a ready list, from file names, or from a single
 * record.
 */
package luek.yins.updater.model;

import java.util.ArrayList;
import java.util.List;

public class DownloadInfo{
    public List<FailedReasonInfo> failedReasonInfos;
    public String id;
    public DownloadInfo(List<FailedReasonInfo> failedReasonInfos,String jsonPath){
        this.failedReasonInfos=failedReasonInfos;
        id=jsonPath;
    }

    /**
     * Each file becomes a record with the file name as failedReason and jsonPath as info.
     */
    public DownloadInfo(String jsonPath,List<String>files){
        failedReasonInfos=new ArrayList<FailedReasonInfo>();
        for(String file:files){
            FailedReasonInfo failedReasonInfo=new FailedReasonInfo(file,jsonPath);
            failedReasonInfos.add(failedReasonInfo);
        }
        id=jsonPath;
    }

    public DownloadInfo(FailedReasonInfo failedReasonInfo,String key){
        failedReasonInfos=new ArrayList<FailedReasonInfo>();
        failedReasonInfos.add(failedReasonInfo);
        id=key;
    }

    /**
     * Always throws, so an instance needs one of the other constructors.
     */
    public DownloadInfo(){
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public List<FailedReasonInfo> getFailedReasonInfos(){
        return this.failedReasonInfos;
    }

}
