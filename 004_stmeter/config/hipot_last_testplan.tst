Mains cable;;
Operator[HPTestProtocolAttribut]
{
Standard value: Service;
}
Withstand[HPTestOnDeviceStep]
{
Function: AC;
Time: 2 s;
Rise: 1 s;
Fall: 0 s;
Voltage: 1500 V;
High Limit: 1 mA;
Low Limit: 0 mA;
Frequency: 50 Hz;
Repeat until passed: false;
}
Insulation[HPTestOnDeviceStep]
{
Function: IR;
Time: 2 s;
Rise: 0 s;
Fall: 0 s;
Voltage: 500 V;
High Limit: 0 GΩ;
Low Limit: 1 GΩ;
Frequency: 50 Hz;
Repeat until passed: false;
}
Filename[HPFilename]
{
Mode: Prefix + Number;
Prefix: cable_;
Start: 1;
Increment: 1;
}
