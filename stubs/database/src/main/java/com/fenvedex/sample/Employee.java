package com.fenvedex.sample;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The one entity of the sample persistence unit; its rows are loaded from META-INF/sample.sql.
 */
@Entity
public class Employee {

    @Id
    private long id;

    private String name;

    private int age;

    private double salary;

    @Temporal(TemporalType.DATE)
    private Date hired;

}
