/*
 * Persisted named setting whose value sits in one of three nullable typed columns, keyed by name.
 * setSystemSetting in ContextHelper fills one column per write and clears the others, so readers
 * pick the getter for the type they expect and get null from the rest.
 */
package luek.yins.updater.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class SystemSetting {

    /**
     * Primary key, such as Config.SETTING_CHECK_ONLINE_MODE.
     */
    @DatabaseField(id = true)
    String sysName = null;
    @DatabaseField
    String valueString = null;
    @DatabaseField
    Long valueLong = null;
    @DatabaseField
    Boolean valueBoolean = null;

    public String getSysName() {
        return sysName;
    }

    public void setSysName(String sysName) {
        this.sysName = sysName;
    }

    public String getValueString() {
        return valueString;
    }

    public void setValueString(String valueString) {
        this.valueString = valueString;
    }

    public Long getValueLong() {
        return valueLong;
    }

    public void setValueLong(Long valueLong) {
        this.valueLong = valueLong;
    }

    public Boolean getValueBoolean() {
        return valueBoolean;
    }

    public void setValueBoolean(Boolean valueBoolean) {
        this.valueBoolean = valueBoolean;
    }

    /**
     * Unlike PathEntry and TaskPackage, the value columns count too, so two objects for the same
     * setting with different values differ; hashCode mixes the same four fields as equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((sysName == null) ? 0 : sysName.hashCode());
        result = prime * result + ((valueBoolean == null) ? 0 : valueBoolean.hashCode());
        result = prime * result + ((valueLong == null) ? 0 : valueLong.hashCode());
        result = prime * result + ((valueString == null) ? 0 : valueString.hashCode());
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
        final SystemSetting other = (SystemSetting) obj;
        // Each field compares null-safely: two nulls match, and a null against a value does not.
        if (sysName == null) {
            if (other.sysName != null) {
                return false;
            }
        } else if (!sysName.equals(other.sysName)) {
            return false;
        }
        if (valueBoolean == null) {
            if (other.valueBoolean != null) {
                return false;
            }
        } else if (!valueBoolean.equals(other.valueBoolean)) {
            return false;
        }
        if (valueLong == null) {
            if (other.valueLong != null) {
                return false;
            }
        } else if (!valueLong.equals(other.valueLong)) {
            return false;
        }
        if (valueString == null) {
            if (other.valueString != null) {
                return false;
            }
        } else if (!valueString.equals(other.valueString)) {
            return false;
        }
        return true;
    }
}
