package com.zalreren.cashure;

/*
* Represents the tax treatment of a given investment, used
* to determine which tax behavior to trigger.
*/
public enum TaxTreatment {
    /*
    * Contains no tax fields and effectively becomes a bucket for the user to place money in.
    * Withdrawals from tax-free entities do not produce taxable income.
    */
    TaxFree,
    /*
    * Income and capital gains are subject to user specified marginal tax rates.
    * Return is taxed the same as earned income.
    */
    MarginalRate,
    /*
    * Gains (i.e. withdrawal return in excess of cost basis) are subject to capital gains tax (CGT).
    */
    CGT
}
