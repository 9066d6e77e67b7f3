DELETE FROM Configuration;
DELETE FROM Preferences;
DELETE FROM Data;
DELETE FROM ValueHisto;