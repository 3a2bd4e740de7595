/*
 * Lists the withdrawal strategies a spending plan can choose from. Each constant carries a
 * readable label, and toString returns that label, so a strategy shows as its description wherever
 * it is displayed as text.
 */
package com.zalreren.cashure;

public class SpendingPlan {
    public enum Strategy {
        ALWAYS_TARGET_INCOME("Always take target spending"),
        PERCENT_OF_LIQUID_FUNDS("% of liquid funds (based on target income in the first year)"),
        GUYTON_KLINGER("Guyton-Klinger guardrails"),
        VANGUARD_DYNAMIC_SPENDING("Vanguard dynamic spending (ceiling/floor)"),
        DYNAMIC_DISCRETIONARY_SPENDING("Dynamic discretionary spending");
        
        private final String label;
        
        Strategy(String label) {
            this.label = label;
        }
        
        @Override
        public String toString() {
            return label;
        }
    }
    
}
