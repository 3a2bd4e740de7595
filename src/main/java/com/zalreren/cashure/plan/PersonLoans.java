package com.zalreren.cashure.plan;

import com.zalreren.cashure.LoanGiven;

import java.util.List;

/** One person's loans, under the person's name. */
public record PersonLoans(String name, List<LoanGiven> loans) {}
