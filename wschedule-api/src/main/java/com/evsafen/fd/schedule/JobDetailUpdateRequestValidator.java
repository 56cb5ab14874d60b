/*
 * Checks a JobDetailUpdateRequest and returns the problems it finds as a map from field name to
 * message, wrapped in BindingResult. The checks run in a fixed order: description, parameter
 * shape, cron, sharding through validateShardingInfo, then the retry limit. All of them write into
 * one shared map instead of stopping at the first failure, and a later failure for the same field
 * replaces the earlier message.
 */
package com.evsafen.fd.schedule;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.evsafen.common.CommonConstants;
import com.evsafen.common.util.JSON;
import com.evsafen.fd.schedule.enums.JobFailover;
import com.evsafen.fd.schedule.enums.JobRunMode;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.util.CollectionUtils;

public class JobDetailUpdateRequestValidator implements Serializable {
    /**
     * These TypeReference constants give the JSON reader its generic target types; they serve only
     * to test that a string parses into that shape, and the parsed jobParam value is thrown away.
     */
    private static final TypeReference<HashMap<String, String>> CONVERT = new TypeReference<HashMap<String, String>>() {};
    private static final TypeReference<HashMap<Integer, HashMap<String, String>>> CONVERT2 = new TypeReference<HashMap<Integer, HashMap<String, String>>>() {};

    /**
     * request must be non-null, since its getters are called without a check.
     */
    public static BindingResult validator(JobDetailUpdateRequest request) {
        Map<String, String> errors = Maps.newHashMap();
        if (Strings.isNullOrEmpty(request.getJobDesc())) {
            errors.put("jobDesc", "任务描述不能为空");
        }
        if (!Strings.isNullOrEmpty(request.getJobParam())) {
            try {
                JSON.readValue(request.getJobParam(), CONVERT);
            } catch (Exception e) {
                errors.put("jobParam", "任务参数不合法，仅支持Map<String, String>格式");
            }
        }
        List<String> crons = CommonConstants.SPLITTER_PIPE.splitToList(Strings.nullToEmpty(request.getCron()));
        if (CollectionUtils.isEmpty(crons)) {
            errors.put("cron", "cron表达式不能为空");
        }
        validateShardingInfo(request, errors);
        // An unset retry count exceeds nothing, so only a count above 200 is recorded.
        if (Objects.equals(request.getFailover(), JobFailover.Failover) && request.getRetryCount() != null
                && request.getRetryCount() > 200) {
            errors.put("retryCount", "失败重试或故障转移最大重试次数不能超过200");
        }
        return new BindingResult(errors);
    }

    public static class BindingResult implements Serializable {
        private final Map<String, String> errors;

        BindingResult(Map<String, String> errors) {
            this.errors = errors;
        }

        public boolean hasErrors() {
            return !CollectionUtils.isEmpty(errors);
        }

        public Map<String, String> getErrors() {
            return errors;
        }
    }

    private static void validateShardingInfo(JobDetailUpdateRequest request, Map<String, String> errors) {
        if (Objects.equals(request.getRunMode(), JobRunMode.Simple)) {
            return;
        }
        // A missing total returns at once, so shardingParam is not checked, because the range test
        // below needs a total to compare keys against.
        if (request.getShardingTotal() == null) {
            errors.put("shardingTotal", "任务分片总数不能为空");
            return;
        }
        if (request.getShardingTotal() <= 0) {
            errors.put("shardingTotal", "任务分片总数必须大于0");
        }
        if (!Strings.isNullOrEmpty(request.getShardingParam())) {
            HashMap<Integer, HashMap<String, String>> tmpMap = Maps.newHashMap();
            // If parsing fails, tmpMap stays the empty map created above, so the key loop adds
            // nothing and only the format message is kept.
            try {
                tmpMap = JSON.readValue(request.getShardingParam(), CONVERT2);
            } catch (Exception e) {
                errors.put("shardingParam", "任务分片参数格式不对, 只支持Map<Integer, Map<String, String>>格式");
            }
            // 只能是0~ n-1
            for (Integer shardingItem : tmpMap.keySet()) {
                // With a total of 3, keys 0, 1 and 2 pass and key 3 records an error; with a total
                // of 0 or less every key fails, alongside the 'shardingTotal' error.
                if (shardingItem < 0 || shardingItem >= request.getShardingTotal()) {
                    errors.put("shardingParam", "任务分片参数格式不对");
                }
            }
        }
    }
}
