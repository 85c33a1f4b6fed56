package com.ge.dspmicro.webconsole.predixcloud.enrollment;

/**
 * The enrollment state that GET /authcode/status answers as JSON.
 */
public class EnrollmentStatus {

    public enum Status { NOT_STARTED, IN_PROGRESS, ENROLLED }

    private final Status status;
    private final String message;

    public EnrollmentStatus(Status status, String message) {
        this.status = status;
        this.message = message;
    }
}
