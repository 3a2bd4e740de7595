/*
 * Exercises the plan-input table models directly, with no form or event thread, so the exact
 * refusal each model raises for a bad cell is pinned down. Each message names the person passed
 * in, a one-based row and the column. The second test shows how a debt row's repayment type
 * decides which of its payment and end-year cells can be edited.
 */
package com.zalreren.cashure.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalreren.cashure.plan.PlanValidationException;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The plan-input table models in the build: their rows' refusals and the debt card's editable cells. */
class PlanInputModelsTest {

    @Test
    void badRowsAreRefusedWithTheRowAndColumnNamed() {
        DcPotTableModel pots = new DcPotTableModel();
        // Equities of 120 is outside 0 to 100; the model's first row is reported as row 1.
        pots.addRow("Work", 100000, 120, 3, true, 0);
        assertEquals("Alex DC pension row 1 equities: must be between 0 and 100%",
                assertThrows(PlanValidationException.class, () -> pots.toDcPots("Alex")).getMessage());

        AccountTableModel savings = new AccountTableModel();
        // A -5 balance is refused by buildAccount, with the first account named as account 1.
        savings.addRow("Easy access", -5, AccountTableModel.growthModeLabels[0], 4);
        assertEquals("Alex savings account 1 balance: can't be negative",
                assertThrows(PlanValidationException.class, () -> savings.buildAccount("Alex")).getMessage());

        DebtTableModel debts = new DebtTableModel();
        debts.addBlankRow();
        debts.setValueAt(10000.0, 0, 2);
        // Column 11 names an offset account. buildDebts checks it against its last argument, the
        // person's savings-account names; only "Easy access" is listed, so "Offset saver" is
        // refused.
        debts.setValueAt("Offset saver", 0, 11);
        assertEquals("Alex debt 1 offset account: 'Offset saver' isn't one of this person's savings accounts",
                assertThrows(PlanValidationException.class,
                        () -> debts.buildDebts("Alex", List.of(), List.of("Easy access"))).getMessage());

        PensionTableModel db = new PensionTableModel();
        db.addRow();
        db.setValueAt(-1.0, 0, 2);
        // For the DB table only the message's tail is checked.
        assertTrue(assertThrows(PlanValidationException.class, db::toInputs).getMessage()
                .endsWith(": can't be negative"));
    }

    @Test
    void aDebtTakesAPaymentOrAnEndYearByItsRepaymentType() throws Exception {
        DebtTableModel debts = new DebtTableModel();
        debts.addBlankRow();
        // With the default repayment type, column 5 (the payment) is editable and column 9 (the
        // end year) is not. Setting "Interest only" in column 4 swaps the two.
        assertTrue(debts.isCellEditable(0, 5));
        assertFalse(debts.isCellEditable(0, 9));
        debts.setValueAt("Interest only", 0, 4);
        assertFalse(debts.isCellEditable(0, 5));
        assertTrue(debts.isCellEditable(0, 9));
        debts.setValueAt(150000.0, 0, 2);
        debts.setValueAt(2040, 0, 9);
        // An interest-only debt with an end year of 2040 builds, and its 150,000 balance carries
        // through unchanged.
        assertEquals(150000, debts.buildDebts("Alex", List.of(), List.of()).get(0).getBalance());
    }
}
