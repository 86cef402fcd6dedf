package io.github.lorberex.standupmeeting;

/**
 * A team member: a name, and whether the member takes part in the next meeting.
 */
public class Member {

    private String name;
    private boolean active;

    public Member(String name, boolean active) {
        this.name = name;
        this.active = active;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
