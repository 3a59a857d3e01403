-- The tables that the program queries: empresa (the company's name and CNPJ, in the backups'
-- names) and auditoria (AuditoriaDao's error log).
CREATE TABLE IF NOT EXISTS empresa (
    id INT AUTO_INCREMENT PRIMARY KEY,
    fantasia VARCHAR(100) NOT NULL,
    cnpj VARCHAR(20) NOT NULL
);

CREATE TABLE IF NOT EXISTS auditoria (
    id INT AUTO_INCREMENT PRIMARY KEY,
    id_usuario INT,
    id_empresa INT,
    data_hora DATETIME,
    operacao VARCHAR(20),
    local VARCHAR(255),
    descricao TEXT,
    metodo VARCHAR(100)
);
