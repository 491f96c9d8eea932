CREATE TABLE IF NOT EXISTS KeyItem (
    KeyName VARCHAR(255) PRIMARY KEY,
    SharedSecret VARCHAR(255),
    RecoverSharedSecret VARCHAR(255),
    Status VARCHAR(32),
    KeyBase64 VARCHAR(4000),
    KeyAlg VARCHAR(32),
    TransactionID VARCHAR(255),
    PassPhrase VARCHAR(255),
    KeyUsage VARCHAR(255),
    X509DN VARCHAR(1024)
);
