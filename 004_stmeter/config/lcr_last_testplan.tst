Capacitor;;
Order number[TestProtocolAttribut]
{
;
}
Label[TestScanBarCode]
{
Lot [0-3];
Number [3-8];
}
Capacitance[TestOnDeviceStep]
{
Function: Cp-D;
Swap: false;
Time: 2 s;
High Limit: 1.2 µF;
Low Limit: 0.9 µF;
Frequency: 1 kHz;
Speed: MED;
Repeat until passed: false;
}
Turn over[TestPause]
{
Continue after: 3 s;
}
Resistance[TestOnDeviceStep]
{
Function: R-X;
Swap: false;
Time: 2 s;
High Limit: 2 Ω;
Low Limit: 0 Ω;
Frequency: 10 kHz;
Speed: MED;
Repeat until passed: false;
}
Filename[Filename]
{
Mode: Barcode;
Barcode step: Label;
}
