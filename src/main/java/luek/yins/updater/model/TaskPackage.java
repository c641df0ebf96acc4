/*
 * Persisted purchase and lock state of one task package, keyed by its identifier string, with
 * equality based on that key alone.
 */
package luek.yins.updater.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class TaskPackage{



    @DatabaseField(id = true)
    String virtualPath = null;
    /**
     * Purchase time in epoch milliseconds; null means not bought.
     */
    @DatabaseField
    Long boughtAt = null;
    /**
     * Starts false, and the constructor leaves it so; isLocked treats null the same as false.
     */
    @DatabaseField
    Boolean locked = false;


    public TaskPackage()
    {
        virtualPath = null;
        boughtAt = null;
    }

    public String getVirtualPath() {
        return virtualPath;
    }

    public void setVirtualPath(String virtualPath) {
        this.virtualPath = virtualPath;
    }

    public Long getBoughtAt() {
        return boughtAt;
    }

    public void setBoughtAt(Long boughtAt) {
        this.boughtAt = boughtAt;
    }

    public Boolean getLocked() {
        return locked;
    }

    public void setLocked(Boolean locked) {
        this.locked = locked;
    }


    /**
     * Uses only virtualPath, matching equals and the id column.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((virtualPath == null) ? 0 : virtualPath.hashCode());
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
        final TaskPackage other = (TaskPackage) obj;
        if (virtualPath == null) {
            if (other.virtualPath != null) {
                return false;
            }
        } else if (!virtualPath.equals(other.virtualPath)) {
            return false;
        }
        return true;
    }

}
