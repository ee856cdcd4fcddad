/*
 * Carries the peer's child and cup serial numbers, its pet type and the local role, as reported by
 * P2PManager.notifyResult. The object stays mutable after build, and notifyResult uses this to set
 * the role afterwards.
 */
package com.solvetec.hank.ble;

public class P2PReceiveInfo {
    /**
     * center=1,client=0
     */
    private String role;
    private String child_sn;
    private String cup_sn;
    private String pet_type;

    /**
     * Copies every Builder field through the setters; any field left unset on the Builder stays
     * null.
     */
    private P2PReceiveInfo(Builder builder) {
        setChild_sn(builder.child_sn);
        setCup_sn(builder.cup_sn);
        setPet_type(builder.pet_type);
        setRole(builder.role);
    }

    public String getChild_sn() {
        return child_sn;
    }

    public void setChild_sn(String child_sn) {
        this.child_sn = child_sn;
    }

    public String getCup_sn() {
        return cup_sn;
    }

    public void setCup_sn(String cup_sn) {
        this.cup_sn = cup_sn;
    }

    public String getPet_type() {
        return pet_type;
    }

    public void setPet_type(String pet_type) {
        this.pet_type = pet_type;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    /**
     * Each setter returns the same Builder for chaining. build can be called more than once, and
     * each call gives a separate object holding the same values.
     */
    public static final class Builder {
        private String child_sn;
        private String cup_sn;
        private String pet_type;
        private String role;

        public Builder() {
        }

        public Builder setChild_sn(String val) {
            child_sn = val;
            return this;
        }

        public Builder setCup_sn(String val) {
            cup_sn = val;
            return this;
        }

        public Builder setPet_type(String val) {
            pet_type = val;
            return this;
        }

        public Builder setRole(String val) {
            role = val;
            return this;
        }

        public P2PReceiveInfo build() {
            return new P2PReceiveInfo(this);
        }
    }
}
