/*
 * Persisted record mapping a local path to the hash of its content, the time that hash was set,
 * and attached JSON text, plus in-memory traversal settings and failure reasons. Only the four
 * @DatabaseField fields are stored, so type, recurseType, depth and failedReasonInfos take their
 * defaults when a row is loaded. Identity, both in the table and in equals and hashCode, is the
 * local path alone.
 */
package luek.yins.updater.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@DatabaseTable
public class PathEntry {

    public enum PathEntryType {

        DIRINDEX, FILE
    }

    public enum PathEntryRecurseType {

        DIRINDEX, ALL, DIRINDEX_AND_SUBFILES
    }

    /**
     * hashTime stays 0 here, while the other constructors stamp the current time.
     */
    public PathEntry() {
        failedReasonInfos =new ArrayList<FailedReasonInfo>();
        hashTime = 0;
        md5 = null;
        depth = 0;
        recurseType = PathEntryRecurseType.ALL;
        type = PathEntryType.FILE;
        localPath = null;
        jsonInfo = null;
    }

    public PathEntry(String localPath) {
        failedReasonInfos =new ArrayList<FailedReasonInfo>();
        hashTime = new Date().getTime();
        md5 = null;
        depth = 0;
        recurseType = PathEntryRecurseType.ALL;
        type = PathEntryType.FILE;
        this.localPath = localPath;
        jsonInfo = null;
    }

    /**
     * jsonInfo keeps its null initializer; ensuredPathEntryByHashPath sets it afterwards.
     */
    public PathEntry(String md5, String localPath, PathEntryType type, PathEntryRecurseType recurseType, int depth) {
        failedReasonInfos =new ArrayList<FailedReasonInfo>();
        hashTime = new Date().getTime();
        this.md5 = md5;
        this.depth = depth;
        this.recurseType = recurseType;
        this.type = type;
        this.localPath = localPath;
    }
    @DatabaseField
    String md5 = null;
    /**
     * Primary key, so entries with the same hash at different paths are separate rows.
     */
    @DatabaseField(id = true)
    String localPath = null;
    @DatabaseField
    String jsonInfo = null;
    @DatabaseField
    long hashTime = 0;
    /**
     * Not annotated, so not stored.
     */
    PathEntryRecurseType recurseType = PathEntryRecurseType.ALL;
    PathEntryType type = PathEntryType.FILE;
    int depth = 0;
    List<FailedReasonInfo> failedReasonInfos;

    public String getMd5() {
        return md5;
    }

    public String getLocalPath() {
        return localPath;
    }


    public PathEntryType getType() {
        return type;
    }

    public PathEntryRecurseType getRecurseType() {
        return recurseType;
    }

    public int getDepth() {
        return depth;
    }

    /**
     * Uses only localPath, matching equals and the id column.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((localPath == null) ? 0 : localPath.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final PathEntry other = (PathEntry) obj;
        if (localPath == null) {
            if (other.localPath != null) {
                return false;
            }
        } else if (!localPath.equals(other.localPath)) {
            return false;
        }
        return true;
    }

    public String getJsonInfo() {
        return jsonInfo;
    }

    public void setJsonInfo(String jsonInfo) {
        this.jsonInfo = jsonInfo;
    }

    /**
     * Also stamps hashTime with the current time, recording when the hash was last assigned.
     */
    public void setMd5(String md5) {
        this.hashTime = (new Date()).getTime();
        this.md5 = md5;
    }

    public long getHashTime() {
        return hashTime;
    }

    public void setFailedReasons(List<FailedReasonInfo> failedReasonInfos) {
        this.failedReasonInfos = failedReasonInfos;
    }

    /**
     * Recreates the list if setFailedReasons was given null.
     */
    public void addFailedReasons(FailedReasonInfo failedReasonInfo) {
        if(this.failedReasonInfos==null){
            failedReasonInfos=new ArrayList<FailedReasonInfo>();
        }
        this.failedReasonInfos.add(failedReasonInfo);
    }
    public List<FailedReasonInfo> getFailedReasons() {
        return failedReasonInfos;
    }
}
