/*
 * Guards calls with Sentinel entries, one resource per breaker name. A caller names the breaker,
 * then calls begin, which registers the name's degrade rule on first use and tries to enter, then
 * call, then close. The rule map is shared by all breakers, and ServiceLoader supplies the
 * checkers that see each successful result.
 */
package kd.bos.mservice.circuitbreaker;

import com.alibaba.csp.sentinel.Entry;
import com.alibaba.csp.sentinel.SphU;
import com.alibaba.csp.sentinel.slots.block.BlockException;
import com.alibaba.csp.sentinel.slots.block.RuleConstant;
import com.alibaba.csp.sentinel.slots.block.degrade.DegradeRule;
import com.alibaba.csp.sentinel.slots.block.degrade.DegradeRuleManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import kd.bos.armor.core.Tracer;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mservice.circuitbreaker.armor.ExceptionStatics;
import kd.bos.mservice.spi.circuitbreaker.Circuitbreaker;

/**
 * Circuit breakers on Sentinel. Each resource opens after circuitbreaker.exception.count
 * exceptions (default 5) within a minute and stays open for circuitbreaker.timewindow seconds
 * (default 10).
 */
public class CircuitbreakerFactory {
    /**
     * Holds one rule per name seen so far, because loadRules replaces Sentinel's whole rule set
     * each time a name is added.
     */
    private static final Map<String, DegradeRule> rules = new ConcurrentHashMap<>();
    private static final List<ExceptionStatics> exceptionStatics = new ArrayList<>();

    static {
        ServiceLoader.load(ExceptionStatics.class).forEach(exceptionStatics::add);
    }

    /**
     * The type, tenant and app arguments do not affect the result; each call returns a new breaker
     * holding its own entry.
     */
    public static Circuitbreaker get(String type, String tenantId, String appId) {
        return new SentinelCircuitbreaker();
    }

    /**
     * Synchronized so two first uses of a name cannot both build and load a rule; with the
     * defaults the rule gets count 4 and a 10-second window.
     */
    private static synchronized void addRule(String name) {
        if (!rules.containsKey(name)) {
            // Sentinel opens once the count is exceeded, so the rule holds one less.
            rules.put(name, new DegradeRule(name).setGrade(RuleConstant.DEGRADE_GRADE_EXCEPTION_COUNT)
                    .setCount(Integer.getInteger("circuitbreaker.exception.count", 5) - 1)
                    .setTimeWindow(Integer.getInteger("circuitbreaker.timewindow", 10))
                    .setMinRequestAmount(1).setStatIntervalMs(60000));
            DegradeRuleManager.loadRules(new ArrayList<>(rules.values()));
        }
    }

    private static class SentinelCircuitbreaker implements Circuitbreaker {
        private String name;
        private Entry entry;

        @Override
        public Circuitbreaker withName(String name) {
            this.name = name;
            return this;
        }

        @Override
        public Circuitbreaker begin() {
            addRule(name);
            try {
                entry = SphU.entry(name);
            } catch (BlockException e) {
                // A null entry marks the breaker as open: call then throws without running the
                // supplier, and close has nothing to exit.
                entry = null;
            }
            return this;
        }

        @Override
        public Object call(Supplier<?> supplier) {
            if (entry == null) {
                throw new KDException(BosErrorCode.bOS, "circuit breaker " + name + " is open");
            }
            try {
                Object result = supplier.get();
                exceptionStatics.forEach(statics -> statics.execution(result));
                return result;
            } catch (RuntimeException | Error e) {
                Tracer.trace(e);
                throw e;
            }
        }

        @Override
        public void close() {
            if (entry != null) {
                entry.exit();
            }
        }
    }
}
