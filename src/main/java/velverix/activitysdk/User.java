package velverix.activitysdk;

/**
 * The user profile that ContextSdk.setUser stores and getUser reads back.
 */
public class User {
    /**
     * The string fields start as "", so a new User's getters return "" rather than null unless a
     * setter is given null.
     */
    private String name = "";
    private String email = "";
    private String phone = "";
    private String gender = "";
    /**
     * dob and age are stored independently; nothing here keeps them consistent.
     */
    private long dob;
    /**
     * The booleans default to false and the numbers to 0.
     */
    private boolean employed;
    private String employmentType = "";
    private String educationType = "";
    private boolean married;
    private int age;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }

    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }

    public String getGender() { return gender; }
    public void setGender(String gender) { this.gender = gender; }

    public long getDob() { return dob; }
    public void setDob(long dob) { this.dob = dob; }

    public boolean isEmployed() { return employed; }
    public void setEmployed(boolean employed) { this.employed = employed; }

    public String getEmploymentType() { return employmentType; }
    public void setEmploymentType(String employmentType) { this.employmentType = employmentType; }

    public String getEducationType() { return educationType; }
    public void setEducationType(String educationType) { this.educationType = educationType; }

    public boolean isMarried() { return married; }
    public void setMarried(boolean married) { this.married = married; }

    public int getAge() { return age; }
    public void setAge(int age) { this.age = age; }
}
