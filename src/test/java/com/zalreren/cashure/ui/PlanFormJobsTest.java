/*
 * Drives a person's PlanForm on the event thread and checks that what is typed into its fields, or
 * added to its table models, comes out in the PlanInputs that PlanBuilder.buildPlan returns. Every
 * test starts from the state set up in aPersonOnTheForm. That state is slot 0 of a fresh
 * PlanInputsPanel, laid out by PlanForms.buildPanel in a shown frame, with every field the build
 * requires already filled. close disposes that frame after each test. Edits and the build usually
 * share one onEdt call. Dialog tests let the dialog open on the event thread and then wait for it
 * from the test thread with ResultsJobsTest.awaitDialog.
 */
package com.zalreren.cashure.ui;

import static com.zalreren.cashure.ui.Edt.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalreren.cashure.AgeRateSchedule;
import com.zalreren.cashure.Expense;
import com.zalreren.cashure.ExpenseIcon;
import com.zalreren.cashure.Property;
import com.zalreren.cashure.RetirementPlan;
import com.zalreren.cashure.SpendingPlan;
import com.zalreren.cashure.StampDuty;
import com.zalreren.cashure.YearProjection;
import com.zalreren.cashure.plan.PlanAssembler;
import com.zalreren.cashure.plan.PlanInputs;
import com.zalreren.cashure.plan.YearlySnapshot;

import java.awt.event.WindowEvent;
import java.sql.Date;
import java.util.List;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The jobs on a person's PlanForm, built and shown as the input panel builds it; run under Xvfb. */
class PlanFormJobsTest {

    /**
     * Recreated before every test; form is always slots[0] of this panel, so buildNow passes the
     * panel's own slots array alongside it.
     */
    private PlanInputsPanel panel;
    private PlanForm form;
    private JFrame frame;

    @BeforeEach
    void aPersonOnTheForm() throws Exception {
        onEdt(() -> {
            // ThemeManager.init runs before any component is constructed, so the panel and form
            // are created after the theme is in place.
            ThemeManager.init();
            panel = new PlanInputsPanel();
            form = panel.slots[0];
            frame = new JFrame();
            // The form is laid out and shown as in the application, so the tests work on
            // components that are realised on screen rather than on detached ones.
            frame.add(PlanForms.buildPanel(form, panel.slots, () -> {}, () -> {}));
            frame.pack();
            frame.setVisible(true);
            // These five values let a build succeed; aBadEntryIsReportedAtItsField breaks salary
            // and then dob from this state to reach each field's error.
            form.firstName.setText("Alex");
            form.dob.setDate(Date.valueOf("1975-06-01"));
            form.retirementDate.setDate(Date.valueOf("2037-06-01"));
            form.salary.setText("48,000");
            form.targetIncome.setText("32,000");
            return null;
        });
    }

    @AfterEach
    void close() throws Exception {
        onEdt(() -> { frame.dispose(); return null; });
    }

    /**
     * Must be called on the event thread. The label function names slot i "Person i+1", so slot 0
     * becomes "Person 1". "Alex" matches the first name typed in setup and leads the validation
     * messages.
     */
    private PlanBuilder.PlanResult buildNow() throws Exception {
        return PlanBuilder.buildPlan(form, "Alex", panel, panel.slots, i -> "Person " + (i + 1));
    }

    /**
     * Runs buildNow on the event thread and keeps only the PlanInputs. A FieldValidationException
     * thrown inside reaches the caller, which is what aBadEntryIsReportedAtItsField relies on.
     */
    private PlanInputs build() throws Exception {
        return onEdt(this::buildNow).plan();
    }

    @Test
    void aPersonEnteredShowsTheirPensionAccessAge() throws Exception {
        PlanInputs plan = build();
        assertEquals("Alex", plan.name());
        assertEquals(Date.valueOf("1975-06-01").toLocalDate(), plan.dateOfBirth());
        // The 48,000 typed into salary is read back from statePensionAmount as 48000, so the comma
        // is accepted as a thousands separator.
        assertEquals(48000, plan.statePensionAmount());
        PensionAccessUi.AccessWindow window = onEdt(() -> PensionAccessUi.accessWindowFor(form));
        // The access year is the birth year plus the access age: 1975 + 57 = 2032.
        assertEquals(1975 + window.accessAge(), window.accessYear());
        assertEquals(57, window.accessAge());
    }

    @Test
    void pensionsReachThePlan() throws Exception {
        PlanInputs plan = onEdt(() -> {
            // Only the second argument, the pot value of 150,000, is checked below, through
            // totalDcValue.
            form.dcPotModel.addRow("Work", 150000, 80, 3, true, 0);
            // Row 0 keeps its default type and counts as a DB pension. Row 1 gets "Annuity (buy
            // from pot)" in column 1 and counts as an annuity. So each list ends up with exactly
            // one entry.
            form.dbPensionModel.addRow();
            form.dbPensionModel.setValueAt("Council", 0, 0);
            form.dbPensionModel.setValueAt(9000.0, 0, 2);
            form.dbPensionModel.addRow();
            form.dbPensionModel.setValueAt("Annuity", 1, 0);
            form.dbPensionModel.setValueAt("Annuity (buy from pot)", 1, 1);
            form.dbPensionModel.setValueAt(40000.0, 1, 2);
            // The 11,500 typed here is read back from pensionIncreaseRate in the assertions below.
            form.statePension.setText("11,500");
            return buildNow().plan();
        });
        assertEquals(150000, plan.pensionInputs().totalDcValue());
        assertEquals(1, plan.pensionInputs().dbPensions().size());
        assertEquals(1, plan.pensionInputs().annuities().size());
        assertEquals(11500, plan.pensionIncreaseRate());
    }

    @Test
    void savingsAndInvestmentsReachThePlan() throws Exception {
        PlanInputs plan = onEdt(() -> {
            // One row each for savings, ISA, GIA, gilts and bonds. Gilts and bonds are filled only
            // in column 1, and the assertions check one entry in each of the five resulting lists.
            form.savingsModel.addRow("Easy access", 20000, AccountTableModel.growthModeLabels[0], 4);
            form.isaModel.addRow("S&S ISA", 60000, 100, 0, 0.2, 0, null);
            form.giaModel.addRow("GIA", 30000, 100, 0, 0.2, 0, 18000.0);
            form.giltsModel.addRow();
            form.giltsModel.setValueAt(10000, 0, 1);
            form.bondsModel.addRow();
            form.bondsModel.setValueAt(5000, 0, 1);
            return buildNow().plan();
        });
        assertEquals(1, plan.savingsBalances().cashAccounts().size());
        assertEquals(1, plan.savingsBalances().holdings().size());
        assertEquals(1, plan.savingsBalances().secondaryHoldings().size());
        assertEquals(1, plan.pensionPots().size());
        assertEquals(1, plan.incomeStreams().size());
    }

    @Test
    void propertyWithEventsSharesAndStampDuty() throws Exception {
        PlanInputs plan = onEdt(() -> {
            // A 400,000 home set to downsize in 2040 to 250,000; the owned value checked below is
            // still the 400,000 typed.
            form.mainResidenceValue.setText("400,000");
            form.mainResidencePlanToDownsize.setSelected(true);
            form.mainResidenceDownsizeYear.setText("2040");
            form.mainResidenceDownsizeValue.setText("250,000");
            // The second-property row sets column 0 as the name, column 1 as a value of 200,000,
            // column 3 as a year and column 9 as 50; only the row count is checked.
            form.secondPropertyModel.addRow();
            form.secondPropertyModel.setValueAt("Flat", 0, 0);
            form.secondPropertyModel.setValueAt(200000.0, 0, 1);
            form.secondPropertyModel.setValueAt(2045, 0, 3);
            form.secondPropertyModel.setValueAt(50.0, 0, 9);
            return buildNow().plan();
        });
        assertEquals(400000, plan.mainProperty().getOwnedValue());
        List<Property> others = plan.additionalProperties();
        assertEquals(1, others.size());

        // A fresh editor's saveState is a map keyed by region name. ENGLAND_NI's first-time-buyer
        // limit is changed in that map and restored. The editor then reports 300,000 as the limit,
        // and its button caption begins with "customised".
        DutyRatesEditor duty = onEdt(DutyRatesEditor::new);
        Map<String, Object> rates = duty.saveState();
        @SuppressWarnings("unchecked") Map<String, Object> england = (Map<String, Object>) rates.get("ENGLAND_NI");
        england.put("firstTimeBuyerMaxPrice", 300000.0);
        onEdt(() -> { duty.restoreState(rates, new java.util.ArrayList<>()); return null; });
        assertEquals(300000, duty.getDuty().firstTimeLimit(com.zalreren.cashure.StampDuty.Region.ENGLAND_NI));
        assertTrue(duty.getButton().getText().startsWith("customised"));
    }

    @Test
    void aRateStillBeingTypedWhenOkIsPressedIsKept() throws Exception {
        DutyRatesEditor duty = onEdt(DutyRatesEditor::new);
        // Clicked from a later event-thread task, so the test thread is free to wait for the
        // dialog the button opens.
        SwingUtilities.invokeLater(duty.getButton()::doClick);
        JTable table = ResultsJobsTest.awaitDialog(JTable.class);
        onEdt(() -> {
            // Row 0, column 1 is put into editing and 7 is typed, but the edit is never stopped.
            // Setting OK on the enclosing JOptionPane closes it with the text still in the editor.
            // The assertion shows that uncommitted 7 stored as 0.07, the rate of the first
            // STANDARD band for ENGLAND_NI.
            table.editCellAt(0, 1);
            ((JTextField) table.getEditorComponent()).setText("7");
            ((JOptionPane) SwingUtilities.getAncestorOfClass(JOptionPane.class, table)).setValue(JOptionPane.OK_OPTION);
            return null;
        });
        StampDuty.TaxBand first = onEdt(() -> duty.getDuty()
                .bandsFor(StampDuty.Region.ENGLAND_NI, StampDuty.BuyerType.STANDARD).get(0));
        assertEquals(0.07, first.rate(), 1e-9);
    }

    @Test
    void loansDebtsAndExpensesReachThePlan() throws Exception {
        PlanInputs plan = onEdt(() -> {
            // A debt row with a name in column 0, a balance of 120,000 in column 2, a rate in
            // column 3 and a payment in column 5. Column 5 is editable because the row keeps its
            // default repayment type (see PlanInputModelsTest).
            form.debtModel.addBlankRow();
            form.debtModel.setValueAt("Mortgage", 0, 0);
            form.debtModel.setValueAt(120000.0, 0, 2);
            form.debtModel.setValueAt(4.5, 0, 3);
            form.debtModel.setValueAt(900.0, 0, 5);
            // A loan to someone outside the plan, plus a one-off expense of 20,000 in 2030,
            // alongside the debt row above.
            form.loanModel.addRow("To Sam", "Outside the plan", "Existing loan", 0, 5000, 0, 100, "Monthly");
            form.oneOffExpenseModel.addRow("New car", 20000, 2030);
            return buildNow().plan();
        });
        // The three rows show up as one entry each in pensionPlans, extraCashflows and debts.
        assertEquals(1, plan.pensionPlans().size());
        assertEquals(1, plan.extraCashflows().size());
        List<Expense> expenses = plan.debts();
        assertEquals(1, expenses.size());
    }

    @Test
    void anAmountTypedIntoAReceivedRowSurvivesClosingTheDialog() throws Exception {
        ExpenseTableModel model = form.oneOffExpenseModel;
        onEdt(() -> {
            // The true argument makes the row a received one, with amount 0 in 2030. isReceived(0)
            // below confirms that flag is kept.
            model.addRow("Inheritance", 0, 2030, ExpenseIcon.GIFT, true);
            ExpenseDialogs.showSingle(frame, "Alex", 2030, model, false);
            return null;
        });
        JDialog dialog = (JDialog) SwingUtilities.getWindowAncestor(ResultsJobsTest.awaitDialog(CardListPanel.class));
        onEdt(() -> {
            // The amount field is located through its caption: it is the first text field in the
            // same container as the "Amount received" label.
            JLabel caption = ResultsJobsTest.all(dialog, JLabel.class).stream()
                    .filter(l -> "Amount received".equals(l.getText())).findFirst().orElseThrow();
            ResultsJobsTest.all(caption.getParent(), JTextField.class).get(0).setText("2,500");
            // 2,500 is typed without committing the field, and the dialog is closed by a
            // WINDOW_CLOSING event, as the title-bar close sends. The model then holds 2500 in
            // column 1 and still has a single received row.
            dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
            return null;
        });
        assertEquals(1, model.getRowCount());
        assertTrue(model.isReceived(0));
        assertEquals(2500, ((Number) model.getValueAt(0, 1)).intValue());
    }

    @Test
    void theWithdrawalStrategyControlsReachTheSettings() throws Exception {
        PlanInputs plan = onEdt(() -> {
            // The chosen strategy is read back from projectionSettings().taxCalculation(), and the
            // 2,000 top-up from cashRate().value(). expenses() must equal middleDrawOrder's items.
            form.withdrawalMode.setSelectedItem(SpendingPlan.Strategy.GUYTON_KLINGER);
            form.giaTopUp.setValue("2,000");
            return buildNow().plan();
        });
        assertEquals(SpendingPlan.Strategy.GUYTON_KLINGER, plan.projectionSettings().taxCalculation());
        assertEquals(2000, plan.projectionSettings().cashRate().value());
        assertEquals(form.middleDrawOrder.copyItems(), plan.projectionSettings().expenses());
    }

    @Test
    void aBadEntryIsReportedAtItsField() throws Exception {
        // "lots" fails the build. The exception's field is the salary field object itself, and
        // that field is left marked with a validation error.
        onEdt(() -> { form.salary.setText("lots"); return null; });
        FormComponents.FieldValidationException e =
                assertThrows(FormComponents.FieldValidationException.class, this::build);
        assertSame(form.salary, e.field);
        assertEquals("Alex salary: must be a non-negative number", e.getMessage());
        assertTrue(FormComponents.hasValidationError(form.salary));

        // Salary is made valid and dob cleared, so the next failure comes from the date of birth.
        // Fields are checked in turn, each with its own message.
        onEdt(() -> { form.salary.setText("48000"); form.dob.setDate(null); return null; });
        e = assertThrows(FormComponents.FieldValidationException.class, this::build);
        assertEquals("Alex date of birth: please select a date", e.getMessage());
    }

    @Test
    void aBuiltPlanAssemblesAndProjects() throws Exception {
        // A 250,000 DC pot is added, then the inputs go through PlanAssembler together with the
        // panel's computePlan result and the build's loans.
        onEdt(() -> { form.dcPotModel.addRow("Work", 250000, 60, 3, true, 0); return null; });
        PlanBuilder.PlanResult built = onEdt(this::buildNow);
        RetirementPlan plan = PlanAssembler.buildPlan(built.plan(), "Alex", onEdt(panel::computePlan),
                built.loans(), new AgeRateSchedule(), null, YearlySnapshot.EMPTY);
        // Projected with a fixed and a variable return model. The first projected year must be no
        // later than 2037, the retirement year typed in setup.
        List<YearProjection> rows = plan.build(ReturnFactory.fixedReturnModel(0, 5, 0, null),
                ReturnFactory.variableReturnModel(0, 2.5, null)).getYearlyRows();
        assertFalse(rows.isEmpty());
        assertTrue(rows.get(0).year <= 2037);
    }
}
