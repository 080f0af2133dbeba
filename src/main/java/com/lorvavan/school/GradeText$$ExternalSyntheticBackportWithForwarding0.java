package com.lorvavan.school;

public final class GradeText$$ExternalSyntheticBackportWithForwarding0 {
}
