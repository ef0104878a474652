-- Sample data (invented) for the app's drug database; build: see README.
-- Main file d_236.db (opened with the key; the stand-in files are plain).
BEGIN;
CREATE TABLE drugs (_id INTEGER PRIMARY KEY, drug_str_id TEXT, drug_name_ru TEXT, drug_name_en TEXT, drug_is_homeopathy INTEGER, drug_is_reference INTEGER, drug_is_active INTEGER, drug_price_from INTEGER, drug_price_to INTEGER);
CREATE TABLE molecules (_id INTEGER PRIMARY KEY, molecule_id TEXT, molecule_name_ru TEXT, molecule_name_en TEXT);
CREATE TABLE drug_instructions (drug_id INTEGER, drug_form_id INTEGER, drug_instruction_key TEXT);

INSERT INTO drugs VALUES (1, 'paracetamol-volgafarm', 'Парацетамол', 'Paracetamol', 0, 0, 1, 25, 60);
INSERT INTO drugs VALUES (2, 'zharopan', 'Жаропан', 'Zharopan', 0, 1, 1, 95, 180);
INSERT INTO drugs VALUES (3, 'paralgin-kombi', 'Паралгин Комби', 'Paralgin Kombi', 0, 0, 1, 140, 230);
INSERT INTO drugs VALUES (4, 'ibuprofen-uralmed', 'Ибупрофен', 'Ibuprofen', 0, 0, 1, 30, 85);
INSERT INTO drugs VALUES (5, 'bolinorm', 'Болинорм', 'Bolinorm', 0, 1, 1, 160, 320);
INSERT INTO drugs VALUES (6, 'drotaverin-sibfarm', 'Дротаверин', 'Drotaverine', 0, 0, 1, 40, 110);
INSERT INTO drugs VALUES (7, 'spazmolin', 'Спазмолин', 'Spasmolin', 0, 1, 0, 0, 0);
INSERT INTO drugs VALUES (8, 'amoksicillin-volgafarm', 'Амоксициллин', 'Amoxicillin', 0, 0, 1, 55, 140);
INSERT INTO drugs VALUES (9, 'amoklav-forte', 'Амоклав Форте', 'Amoclav Forte', 0, 1, 1, 280, 450);
INSERT INTO drugs VALUES (10, 'aciklovir-uralmed', 'Ацикловир', 'Aciclovir', 0, 0, 1, 35, 190);
INSERT INTO drugs VALUES (11, 'gomeogripp', 'Гомеогрипп', 'Homeogripp', 1, 0, 1, 210, 260);
INSERT INTO drugs VALUES (12, 'akonit-gomeofarm', 'Аконит Гомеофарм', 'Aconit Homeopharm', 1, 0, 0, 0, 0);

INSERT INTO molecules VALUES (1, 'paracetamol', 'Парацетамол', 'Paracetamol');
INSERT INTO molecules VALUES (2, 'ibuprofen', 'Ибупрофен', 'Ibuprofen');
INSERT INTO molecules VALUES (3, 'drotaverine', 'Дротаверин', 'Drotaverine');
INSERT INTO molecules VALUES (4, 'amoxicillin', 'Амоксициллин', 'Amoxicillin');
INSERT INTO molecules VALUES (5, 'clavulanic-acid', 'Клавулановая кислота', 'Clavulanic acid');
INSERT INTO molecules VALUES (6, 'aciclovir', 'Ацикловир', 'Aciclovir');
INSERT INTO molecules VALUES (7, 'aconitum-napellus', 'Аконит', 'Aconitum napellus');
INSERT INTO molecules VALUES (8, 'atropa-belladonna', 'Белладонна', 'Atropa belladonna');
INSERT INTO molecules VALUES (9, 'ferrum-phosphoricum', 'Железа фосфат', 'Ferrum phosphoricum');

INSERT INTO drug_instructions VALUES (1, 1, '068d50120c4c4e1b53566fb855052f6235572917');
INSERT INTO drug_instructions VALUES (1, 2, 'a94101e0d85bd4baffa27d3188fa7751d8a81a97');
INSERT INTO drug_instructions VALUES (1, 3, 'b8acd474721c6bf74cbf538c509483d75cc24184');
INSERT INTO drug_instructions VALUES (2, 1, '26aa3eba07b26ec09c4cf416b00dbb0892b4c345');
INSERT INTO drug_instructions VALUES (2, 4, '7a20cf03f705a2b7f6b2fb1555fa425d5b245ada');
INSERT INTO drug_instructions VALUES (3, 8, '3dbe92157f5a085d3a14262053055f93f5483a7b');
INSERT INTO drug_instructions VALUES (3, 22, '63827c5c11b2cf4b249ac1796441bba4ce22a138');
INSERT INTO drug_instructions VALUES (4, 5, 'a8b5f4e6a406e54db3ed853806c20bf405815c3b');
INSERT INTO drug_instructions VALUES (4, 6, 'ce3293efc640ef4a3b6a69d4b09a1468e27093c4');
INSERT INTO drug_instructions VALUES (4, 7, 'aa87be8c04ee0bc1de7a882dad4eb592dba89ddd');
INSERT INTO drug_instructions VALUES (5, 5, '29c5f8bd1fe76a995908fe5d3e421d85455fa794');
INSERT INTO drug_instructions VALUES (5, 9, '62b2ee7b3b530b32326f29b8311fa9d19e6a7d70');
INSERT INTO drug_instructions VALUES (5, 7, 'b63efb94bb9135a3a5dadfe31569f8325f4de364');
INSERT INTO drug_instructions VALUES (6, 10, 'eabcc206187f13ae8dbfe7af7a0134713adb8a6e');
INSERT INTO drug_instructions VALUES (6, 11, '5553184e14718307b093e847b38f96d73388cbc3');
INSERT INTO drug_instructions VALUES (7, 10, '39f3a680e63e11a912b5fc0fc3638e7528f601a9');
INSERT INTO drug_instructions VALUES (7, 11, '7fed33d3b880a8bed3a8a92495b4d7df330802b6');
INSERT INTO drug_instructions VALUES (8, 12, '2425f0e5873d211518e3fb61e2213190598dca02');
INSERT INTO drug_instructions VALUES (8, 13, '29bc3e0d5b9165c9f75374c126f44bd4bb4fa0e6');
INSERT INTO drug_instructions VALUES (8, 15, '140181b09f2f7ee3af235f26e885406f7383e76f');
INSERT INTO drug_instructions VALUES (9, 14, '5e37cf055f2c870ac8c9c7f8e7e3bf304c49c646');
INSERT INTO drug_instructions VALUES (9, 20, 'afd4fdc9fe538b9b9a739c49280bdc20dd7cd69e');
INSERT INTO drug_instructions VALUES (10, 16, 'ab1cfd1da267a7f3a5a263f5e268d23dbe849dc7');
INSERT INTO drug_instructions VALUES (10, 17, 'bb67ac45e3be224227e9ed4cb0e3bdd4fcba3fb1');
INSERT INTO drug_instructions VALUES (11, 18, '17702d9893b2e2306bdb2bfabf6b041fbd22d8c9');
INSERT INTO drug_instructions VALUES (11, 19, '60c1c70efba174dea43f770a0613e0e09708463b');
INSERT INTO drug_instructions VALUES (12, 18, '782756d26e6cca1b8f4c9a9564fe33c72426b874');
INSERT INTO drug_instructions VALUES (12, 21, '20724a8e365fac1ae19c7c376ec88c4b17b6c58c');
COMMIT;
