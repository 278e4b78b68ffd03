ALTER TABLE ModularLayout ADD COLUMN rootnode_pk INTEGER;
