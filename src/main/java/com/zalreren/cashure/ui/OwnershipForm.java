/*
 * Builds the main-home ownership controls for a panel and keeps an OwnershipState in step with
 * them. The state's getters seed each control, and every user change funnels through one Runnable
 * that calls state.apply with all six values at once. Choosing joint tenancy disables the trust
 * combo and forces it to no trust. The detail level decides which rows are placed in the returned
 * panel, though all controls are built and wired either way.
 */
package com.zalreren.cashure.ui;

import com.zalreren.cashure.DetailLevel;
import com.zalreren.cashure.Property;
import com.zalreren.cashure.TrustTypes;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ItemEvent;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The main-home ownership controls (leaving to children, joint tenancy /
 * tenancy in common, and the trust the share passes into), plus optional
 * checkboxes for what is left to the partner.
 */
final class OwnershipForm {

    /** The state the controls read and write. */
    interface OwnershipState {
        /**
         * Read once when the panel is built to give each control its starting value.
         */
        boolean isLeavingToChildren();
        Property.Ownership getTenancy();
        TrustTypes.TrustType getTrustChoice();

        boolean isPensionIncluded();
        boolean isIsaIncluded();
        boolean isOtherAssetsIncluded();

        /** Applies the current control selections. */
        void apply(boolean leavingToChildren, Property.Ownership tenancy, TrustTypes.TrustType trustChoice,
                boolean pensionIncluded, boolean isaIncluded, boolean otherAssetsIncluded);
    }

    /**
     * Builds the leaving-to-children checkbox, the tenancy and trust choices,
     * their enablement linking and change listeners, and optionally the
     * pension / ISA / other-assets checkboxes and their tooltips.
     *
     * @param includeJointPropertyControls whether the pension / ISA /
     *     other-assets checkboxes for leaving to the partner are included
     */
    static JPanel buildOwnershipPanel(OwnershipState state, boolean includeJointPropertyControls) {
        JCheckBox cbChildren = new UnderlineCheckBox("Leaving to children/grandchildren", state.isLeavingToChildren());
        cbChildren.setFont(Theme.font(Font.PLAIN, 12));
        cbChildren.setOpaque(false);

        JLabel lblTenancy = new JLabel("Tenancy:");
        lblTenancy.setFont(Theme.font(Font.PLAIN, 12));
        JComboBox<Property.Ownership> cbTenancy = new JComboBox<>(Property.Ownership.values());
        cbTenancy.setSelectedItem(state.getTenancy());
        cbTenancy.setFont(Theme.font(Font.PLAIN, 12));
        cbTenancy.setToolTipText("<html><body style='width:280px'>"
                + "<b>Joint tenants</b>: your share passes automatically to your surviving partner by "
                + "right of survivorship, bypassing any will or trust entirely. The trust choice is turned off."
                + "<br><br>"
                + "<b>Tenants in common</b>: your share is yours alone to leave in your will, including into a trust."
                + "</body></html>");

        JLabel lblTrust = new JLabel("My share into:");
        lblTrust.setFont(Theme.font(Font.PLAIN, 12));
        JComboBox<TrustTypes.TrustType> cbTrust = new JComboBox<>(TrustTypes.TrustType.values());
        cbTrust.setSelectedItem(state.getTrustChoice());
        cbTrust.setFont(Theme.font(Font.PLAIN, 12));
        cbTrust.setToolTipText("<html><body style='width:280px'>"
                + "<b>No trust / Lifetime will trust</b>: your share passes fully to your partner (the two "
                + "are treated the same for tax under UK law)."
                + "<br><br>"
                + "<b>Discretionary trust for the children</b>: keeps your share out of your partner's "
                + "estate permanently, but loses the residence nil-rate band. This only takes effect if you "
                + "own as tenants in common."
                + "</body></html>");
        // Matches the tenancy listener's rule at start-up: a panel opened on joint tenancy starts
        // with the trust combo disabled.
        cbTrust.setEnabled(state.getTenancy() != Property.Ownership.JOINT_TENANTS);

        // These stay null when the partner checkboxes are not wanted; the apply step below relies
        // on that.
        JCheckBox cbPension = null, cbIsa = null, cbOtherAssets = null;
        if (includeJointPropertyControls) {
            cbPension = new UnderlineCheckBox("Pension", state.isPensionIncluded());
            cbIsa = new UnderlineCheckBox("ISA", state.isIsaIncluded());
            cbOtherAssets = new UnderlineCheckBox("Other assets (Gilts/Bonds/Savings/GIA)", state.isOtherAssetsIncluded());
            for (JCheckBox c : new JCheckBox[]{cbPension, cbIsa, cbOtherAssets}) {
                c.setFont(Theme.font(Font.PLAIN, 12));
                c.setOpaque(false);
            }
            cbPension.setToolTipText("If unticked, the DC pension is left to someone other than your partner (for example, your children) and is left out of the survivor's simulation.");
            cbIsa.setToolTipText("If unticked, the ISA is left to someone other than your partner and is left out of the survivor's simulation (no Additional Permitted Subscription is applied).");
            cbOtherAssets.setToolTipText("If unticked, savings, gilts, bonds, the GIA (and any second property) are left to someone other than your partner and are left out of the survivor's simulation.");
        }

        // Effectively final copies so the lambda can capture checkboxes that may be null.
        final JCheckBox fCbPension = cbPension, fCbIsa = cbIsa, fCbOtherAssets = cbOtherAssets;
        // apply always receives all six values; for a checkbox that was not built, the state's own
        // current value is passed back, so that setting is left as it was.
        Runnable applyOwnership = () -> state.apply(
                cbChildren.isSelected(),
                (Property.Ownership) cbTenancy.getSelectedItem(),
                (TrustTypes.TrustType) cbTrust.getSelectedItem(),
                fCbPension != null ? fCbPension.isSelected() : state.isPensionIncluded(),
                fCbIsa != null ? fCbIsa.isSelected() : state.isIsaIncluded(),
                fCbOtherAssets != null ? fCbOtherAssets.isSelected() : state.isOtherAssetsIncluded());

        // Action events fire on user clicks, not on setSelected, so seeding the checkbox above
        // does not call apply.
        cbChildren.addActionListener(e -> applyOwnership.run());

        // joint tenants automatically pass the survivor's share to the partner
        // by survivorship, so the trust choice is meaningless and turned off
        cbTenancy.addItemListener(e -> {
            // A combo selection change fires a DESELECTED event for the old item and a SELECTED
            // event for the new one; acting only on SELECTED makes each change call apply once
            // here.
            if (e.getStateChange() != ItemEvent.SELECTED) return;
            boolean joint = cbTenancy.getSelectedItem() == Property.Ownership.JOINT_TENANTS;
            cbTrust.setEnabled(!joint);
            // Changing the trust to NONE fires the trust listener, which calls apply itself; apply
            // can then run twice for one tenancy change, and both calls see joint tenancy with no
            // trust.
            if (joint) cbTrust.setSelectedItem(TrustTypes.TrustType.NONE);
            applyOwnership.run();
        });
        cbTrust.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) applyOwnership.run();
        });

        if (includeJointPropertyControls) {
            // Safe to dereference here because the same flag created these checkboxes above.
            cbPension.addActionListener(e -> applyOwnership.run());
            cbIsa.addActionListener(e -> applyOwnership.run());
            cbOtherAssets.addActionListener(e -> applyOwnership.run());
        }

        // smaller combo font, with the height set to the shared row height
        int rowH = LabeledPanel.getGap();
        for (JComboBox<?> cb : new JComboBox<?>[]{cbTenancy, cbTrust}) {
            cb.setFont(Theme.font(Font.PLAIN, 11));
            Dimension p = cb.getPreferredSize();
            cb.setPreferredSize(new Dimension(p.width, rowH));
        }
        // tint the inline labels
        for (JLabel l : new JLabel[]{lblTenancy, lblTrust})
            l.setForeground(Theme.SECONDARY_TEXT);

        // small inline row: a label and its combo, left-aligned and gapped tightly
        JPanel tenancyRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        tenancyRow.setOpaque(false);
        tenancyRow.add(lblTenancy);
        tenancyRow.add(cbTenancy);

        JPanel trustRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        trustRow.setOpaque(false);
        trustRow.add(lblTrust);
        trustRow.add(cbTrust);

        // Below high detail only the children checkbox is placed, and the partner row is left out;
        // the tenancy, trust and partner controls still exist and feed apply, but cannot be seen
        // or changed.
        boolean highDetail = DetailLevel.isAtLeast(DetailLevel.HIGH);
        JPanel mainHomeRow = highDetail
                ? LabeledPanel.createLabeledRow("Main home:", cbChildren, tenancyRow, trustRow)
                : LabeledPanel.createLabeledRow("Main home:", cbChildren);
        JPanel mainHomePanel = new JPanel(new BorderLayout(0, 4));
        mainHomePanel.setOpaque(false);
        // The row sits at the top of a BorderLayout with a 4-pixel vertical gap to the optional
        // partner row below it.
        mainHomePanel.add(new CachedHeightPanel(mainHomeRow), BorderLayout.NORTH);

        // The partner row needs both the flag, so that its checkboxes exist, and high detail.
        if (includeJointPropertyControls && highDetail) {
            JPanel leavingToPartnerRow = LabeledPanel.createLabeledRow("Leaving to partner:",
                    cbPension, cbIsa, cbOtherAssets);
            mainHomePanel.add(new CachedHeightPanel(leavingToPartnerRow), BorderLayout.SOUTH);
        }

        return mainHomePanel;
    }
}
