/*
 * A value holding four strings for a payment entry, with equals, hashCode and toString covering
 * all four fields. equals compares fields with Kotlin's Intrinsics.areEqual, which accepts nulls.
 * hashCode calls hashCode on each field, however, so it throws a NullPointerException if any field
 * is null.
 */
package com.dalvevan.telecardian.client.viewmodel;

import kotlin.jvm.internal.Intrinsics;

public final class PayItem {

    private String recordId;
    private String serviceId;

    private String courseId;
    private String description;

    public PayItem(String recordId, String serviceID, String courseID, String description) {

        this.recordId = recordId;
        this.serviceId = serviceID;
        this.courseId = courseID;
        this.description = description;
    }

    public final String getCourseId() {
        return courseId;
    }

    public final String getDescription() {
        return description;
    }

    public final String getRecordId() {
        return recordId;
    }

    public final String getServiceId() {
        return serviceId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        else if (!(o instanceof PayItem))
            return false;
        PayItem item = (PayItem) o;
        if (!Intrinsics.areEqual(this.recordId, item.recordId))
            return false;
        else if (!Intrinsics.areEqual(this.serviceId, item.serviceId))
            return false;
        else if (!Intrinsics.areEqual(this.courseId, item.courseId))
            return false;
        else if (!Intrinsics.areEqual(this.description, item.description))
            return false;
        else
            return true;
    }

    @Override
    public int hashCode() {
        // The fields are combined in equals order as ((r*31 + s)*31 + c)*31 + d, so instances that
        // are equal produce equal hashes.
        int i = this.recordId.hashCode();
        i = (i * 31 + this.serviceId.hashCode()) * 31 + this.courseId.hashCode();
        return i * 31 + this.description.hashCode();
    }

    @Override
    public String toString() {
        // The labels serviceID and courseID follow the constructor's parameter names rather than
        // the field names.
        return "PayItem(recordId=" + this.recordId + ", serviceID=" + this.serviceId + ", courseID=" + this.courseId + ", description=" + this.description + ')';
    }
}
