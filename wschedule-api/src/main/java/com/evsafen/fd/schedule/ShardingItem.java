/*
 * Describes one shard of a sharded task run as a mutable serializable bean: the id of the sharding
 * task, the shard's item number and its parameter string.
 */
package com.evsafen.fd.schedule;

import java.io.Serializable;
import java.util.Objects;

public class ShardingItem implements Serializable {

    private static final long serialVersionUID = 2507758312315014230L;

    private Long shardingTaskId;
    private Integer itemId;
    private String params;

    public Long getShardingTaskId() {
        return shardingTaskId;
    }

    public void setShardingTaskId(Long shardingTaskId) {
        this.shardingTaskId = shardingTaskId;
    }

    public Integer getItemId() {
        return itemId;
    }

    public void setItemId(Integer itemId) {
        this.itemId = itemId;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    @Override public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Because equals uses instanceof rather than an exact class check, a subclass instance
        // with the same three values counts as equal; hashCode hashes the same three fields, which
        // keeps the two consistent.
        if (!(o instanceof ShardingItem)) {
            return false;
        }
        ShardingItem that = (ShardingItem) o;
        return Objects.equals(shardingTaskId, that.shardingTaskId) && Objects.equals(itemId, that.itemId) && Objects
            .equals(params, that.params);
    }

    @Override public int hashCode() {
        return Objects.hash(shardingTaskId, itemId, params);
    }

    @Override public String toString() {
        return "ShardingItem{" + "shardingTaskId=" + shardingTaskId + ", itemId=" + itemId + ", params='"
            + params + '\'' + '}';
    }
}
