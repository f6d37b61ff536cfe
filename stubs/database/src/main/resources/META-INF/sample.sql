INSERT INTO Employee (id, name, age, salary, hired) VALUES (1, 'Ada', 36, 5200.5, DATE '2015-03-02');
INSERT INTO Employee (id, name, age, salary, hired) VALUES (2, 'Brian', 28, 3900.0, DATE '2020-09-14');
INSERT INTO Employee (id, name, age, salary, hired) VALUES (3, 'Chen', 45, 6100.25, DATE '2009-01-19');
INSERT INTO Employee (id, name, age, salary, hired) VALUES (4, 'Dora', 31, 4450.0, NULL);
